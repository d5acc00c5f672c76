package me.raltatia.dojo2daily.ui.settings

/**
 * Stable testTags for the Settings screen.
 */
object SettingsTags {
    /**
     * Stable values, because tests look up nodes by these exact strings.
     */
    const val SAVE = "settings-save"

    const val DEBUG_LOG = "settings-debug-log"
}
