package me.raltatia.dojo2daily

/** Build flags that the Android Gradle plugin would generate; this build is a debug build. */
object BuildConfig {
    const val DEBUG: Boolean = true
}
