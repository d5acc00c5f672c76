package me.raltatia.dojo2core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * By default each pane keeps at least 15% of the height.
 */
private const val DEFAULT_MIN_FRACTION = 0.15f
private const val DEFAULT_MAX_FRACTION = 0.85f

/** Clamps a raw split fraction into the allowed `[min, max]` range. */
internal fun clampSplitFraction(
    fraction: Float,
    min: Float = DEFAULT_MIN_FRACTION,
    max: Float = DEFAULT_MAX_FRACTION,
): Float = fraction.coerceIn(min, max)

/**
 * A vertical two-pane layout with a draggable horizontal divider between [top] and [bottom].
 * The top pane occupies [topFraction] of the available height (the rest the bottom);
 * dragging the divider reports the new fraction via [onTopFractionChange], clamped to
 * `[minFraction, maxFraction]`. Stateless — the caller owns the fraction.
 */
@Composable
fun ResizableSplitPanel(
    topFraction: Float,
    onTopFractionChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    dividerHeight: Dp = 20.dp,
    minFraction: Float = DEFAULT_MIN_FRACTION,
    maxFraction: Float = DEFAULT_MAX_FRACTION,
    top: @Composable () -> Unit,
    bottom: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val totalHeightPx = constraints.maxHeight.toFloat()
        // Latest values captured by the long-lived drag gesture lambda (pointerInput is
        // `Unit`-keyed so it isn't restarted each recomposition).
        val currentFraction by rememberUpdatedState(topFraction)
        val currentOnChange by rememberUpdatedState(onTopFractionChange)
        val currentTotal by rememberUpdatedState(totalHeightPx)

        Column(Modifier.fillMaxSize()) {
            // Modifier.weight rejects zero and negative values, so each weight is kept within 0.01
            // to 0.99 even when the caller passes 0, 1 or a value outside that range.
            Box(Modifier.fillMaxWidth().weight(topFraction.coerceIn(0.01f, 0.99f))) { top() }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(dividerHeight)
                    .testTag(ResizableSplitPanelTags.DIVIDER)
                    .pointerInput(Unit) {
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            val heightPx = currentTotal
                            // This skips the step at zero height, where the division would produce
                            // an infinite or undefined fraction.
                            if (heightPx > 0f) {
                                // The pixel drag is turned into a fraction change; on a 1000 px
                                // panel, dragging 50 px down adds 0.05.
                                val next = clampSplitFraction(
                                    currentFraction + dragAmount.y / heightPx,
                                    minFraction,
                                    maxFraction,
                                )
                                // Each step builds on the fraction the caller last passed back, so
                                // a caller that ignores this callback leaves the divider where it
                                // is.
                                currentOnChange(next)
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(0.15f)
                        .height(4.dp)
                        .background(MaterialTheme.colorScheme.outline, RoundedCornerShape(2.dp)),
                )
            }

            // The bottom pane takes the remainder, for example a top fraction of 0.3 gives the
            // bottom a weight of 0.7.
            Box(Modifier.fillMaxWidth().weight((1f - topFraction).coerceIn(0.01f, 0.99f))) { bottom() }
        }
    }
}
