package me.raltatia.dojo2core.ui.theme

import android.content.Context
import android.provider.Settings

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import me.raltatia.dojo2core.kernel.state.MotionLevel

/** The motion level that [DojoTheme] provides; FULL outside it. */
val LocalMotionLevel: ProvidableCompositionLocal<MotionLevel> = staticCompositionLocalOf { MotionLevel.FULL }

/**
 * This level, or when none is stored the OS default: OFF when the system's animations are turned
 * off (animator duration scale 0), FULL otherwise.
 */
fun MotionLevel?.orOsDefault(context: Context): MotionLevel {
    if (this != null) return this
    val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    return if (scale == 0f) MotionLevel.OFF else MotionLevel.FULL
}
