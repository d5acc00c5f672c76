package me.raltatia.dojo2daily.ui.effects

import androidx.compose.ui.graphics.Color

/**
 * The rendering decision produced by the effect engine for a single completion event.
 *
 * The type discriminates whether a completion plays a full effect or is restricted
 * to the minimal acknowledgement.
 */
sealed interface EffectRender {
    /** Full-motion effect described by [spec]. */
    data class Full(val spec: EffectSpec) : EffectRender

    /** Minimal acknowledgement in [colour]. */
    data class Minimal(val colour: Color) : EffectRender
}
