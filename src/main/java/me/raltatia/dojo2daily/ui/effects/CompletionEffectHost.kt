package me.raltatia.dojo2daily.ui.effects

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.ui.theme.LocalDojoColours
import me.raltatia.dojo2core.ui.theme.LocalMotionLevel
import me.raltatia.dojo2daily.domain.effects.EffectDef

/**
 * The completion-moment host: wraps content and overlays an effect once the trigger
 * handed to [content] is invoked.
 *
 * Motion gating happens here, at the roll site:
 * - [MotionLevel.FULL]: roll an effect (via [onRollEffect]) and animate it.
 * - [MotionLevel.MINIMAL]: plain minimal render; `onRollEffect` is never called.
 * - [MotionLevel.OFF]: no animation, no roll.
 *
 * A null [onRollEffect], or a null result from it, means no effect is shown.
 *
 * Renders no overlay until an effect is triggered; the overlay clears itself on dismiss.
 */
@Composable
fun CompletionEffectHost(
    onRollEffect: ((isLastBlock: Boolean) -> EffectDef?)?,
    isLastBlock: Boolean,
    tintColour: Color,
    modifier: Modifier = Modifier,
    content: @Composable (onTrigger: () -> Unit) -> Unit,
) {
    val level = LocalMotionLevel.current
    val seasonalAccent = LocalDojoColours.current.accentDecorative
    var active by remember { mutableStateOf<EffectRender?>(null) }

    // Keyed on every value the lambda captures, so a trigger handed to content never rolls with a
    // stale motion level, roll source, last-block flag or colour.
    val onRoll: () -> Unit =
        remember(level, onRollEffect, isLastBlock, tintColour, seasonalAccent) {
            {
                val canRoll = shouldRollEffect(level)
                // At FULL with a null roll source or a null result, nothing is shown, because the
                // MINIMAL branch below does not match FULL.
                if (canRoll && onRollEffect != null) {
                    val def = onRollEffect(isLastBlock)
                    if (def != null) {
                        // Resolve which effect fires (effectId → spec) before rendering it.
                        val spec = effectSpecFor(def.id, tintColour, seasonalAccent)
                        // Replaces any overlay still showing, so a second trigger before dismiss
                        // swaps the render rather than stacking it.
                        active = EffectRender.Full(spec)
                    }
                } else if (level == MotionLevel.MINIMAL) {
                    active = EffectRender.Minimal(tintColour)
                }
                // OFF → no animation, no roll.
            }
        }

    // Content is drawn first so the overlay sits above it; the layer is not clipped.
    Box(modifier = modifier.graphicsLayer { clip = false }, contentAlignment = Alignment.TopStart) {
        content(onRoll)
        active?.let { render ->
            EffectOverlay(render, onFinished = remember { { active = null } })
        }
    }
}
