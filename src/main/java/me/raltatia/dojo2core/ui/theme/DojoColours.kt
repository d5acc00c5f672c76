package me.raltatia.dojo2core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Abgeleitete, zweckgebundene Farbpalette.
 */
data class DojoColours internal constructor(
    val accentDecorative: Color,
    val accentInteractive: Color,
    val primary: Color,
    val secondary: Color,
    val backgroundGradientStart: Color,
    val backgroundGradientEnd: Color,
    val textBody: Color,
)
