package me.raltatia.dojo2core.ui.theme

import androidx.compose.material3.ColorScheme

/** Everything [DojoTheme] provides for one date and mode. */
internal data class ResolvedTheme(
    val period: SeasonalPeriod,
    val effectivePalette: SeasonalPalette,
    val dojoColours: DojoColours,
    val colourScheme: ColorScheme,
)
