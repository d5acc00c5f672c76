package me.raltatia.dojo2core.ui.theme

import androidx.compose.ui.graphics.Color

/** The raw colours of one [SeasonalPeriod]; [DojoColours] and the Material scheme derive from it. */
data class SeasonalPalette(
    val primary: Color,
    val secondary: Color,
    val accent: Color,
    val backgroundGradientStart: Color,
    val backgroundGradientEnd: Color,
    val darkBackgroundGradientStart: Color,
    val darkBackgroundGradientEnd: Color,
    val textLight: Color,
    val textDark: Color,
)
