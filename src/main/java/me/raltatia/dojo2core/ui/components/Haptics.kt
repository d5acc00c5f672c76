/*
 * Fires haptic feedback only when the motion level permits it: performHapticIfAllowed checks
 * shouldPerformHaptic first, then performs the requested type, a long press by default.
 */
package me.raltatia.dojo2core.ui.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.state.MotionLevel

/**
 * Zentraler Haptik-Helfer, der `MotionLevel` berücksichtigt: bei [MotionLevel.OFF]
 * passiert nichts. Eine [SecurityException] des Geräts wird geloggt und ignoriert.
 */
fun performHapticIfAllowed(
    hapticFeedback: HapticFeedback,
    motionLevel: MotionLevel,
    type: HapticFeedbackType = HapticFeedbackType.LongPress,
) {
    if (shouldPerformHaptic(motionLevel)) {
        try {
            hapticFeedback.performHapticFeedback(type)
        } catch (e: SecurityException) {
            // Only SecurityException is caught here; it is logged and swallowed, while any other
            // exception still propagates to the caller.
            DojoLogger.default.warn(TAG, "Haptics restricted on this device — skipping: ${e.message}")
        }
    }
}

/**
 * Any level other than OFF returns true, including levels added to MotionLevel later.
 */
fun shouldPerformHaptic(motionLevel: MotionLevel): Boolean =
    motionLevel != MotionLevel.OFF

private const val TAG = "Haptics"
