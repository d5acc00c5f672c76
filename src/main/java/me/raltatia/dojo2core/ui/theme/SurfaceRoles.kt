package me.raltatia.dojo2core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The per-scheme (light or dark) Material `surface*` roles for one [SeasonalPeriod].
 */
data class SurfaceRoles(
    val surface: Color,
    val surfaceVariant: Color,
    val containerLowest: Color,
    val containerLow: Color,
    val container: Color,
    val containerHigh: Color,
    val containerHighest: Color,
    val dim: Color,
    val bright: Color,
) {
    /** Every role that text may be drawn on. */
    val textBearing: List<Color>
        get() = listOf(
            surface, surfaceVariant, containerLowest, containerLow, container,
            containerHigh, containerHighest, dim, bright,
        )
}
