/*
 * Immutable snapshot of core settings, with each field defaulting to null.
 */
package me.raltatia.dojo2core.kernel.settings

import me.raltatia.dojo2core.kernel.state.MotionLevel

data class CoreSettings(
    val serverUrl: String? = null,
    val apiKey: String? = null,
    val motionLevel: MotionLevel? = null,
)
