/*
 * Wraps a row's content in a layer that can be dragged sideways. Dragging right past half the
 * width completes the item; if onRetcon is given, dragging left past half the width runs it
 * instead. The drag offset, the local completion flag and two animatables (strikethrough progress
 * and content alpha) are rebuilt whenever externalCompleted changes, so the caller's state sets
 * the resting look through restingStrikethrough and restingAlpha. While dragging, the offset sets
 * the labels' alpha and the strikethrough length. On release the row either fires callbacks and
 * animates, or springs back, and custom accessibility actions reach the same callbacks without a
 * gesture.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

@Suppress("FunctionNaming")
@Composable
fun SwipeToComplete(
    onComplete: () -> Unit,
    enabled: Boolean = true,
    onRetcon: (() -> Unit)? = null,
    onEffectTrigger: (() -> Unit)? = null,
    externalCompleted: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Keyed on externalCompleted, so a change in the caller's state drops any drag in progress and
    // any local completion.
    var offsetX by remember(externalCompleted) { mutableFloatStateOf(0f) }
    var isCompleted by remember(externalCompleted) { mutableStateOf(externalCompleted) }
    // Starts at 1 and is clamped to at least 1, so the offset-to-fraction divisions below never
    // divide by zero before the first measurement or on a zero-width layout.
    var containerWidth by remember { mutableFloatStateOf(1f) }
    val strikethroughProgress = remember(externalCompleted) {
        // A row that is already complete starts with a full-width line and 0.4 alpha, with no
        // animation.
        Animatable(restingStrikethrough(externalCompleted))
    }
    val itemAlpha = remember(externalCompleted) {
        Animatable(restingAlpha(externalCompleted))
    }
    val scope = rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current

    // These actions call the callbacks directly and return true. They skip the haptic, the effect
    // trigger and the animations, and they do not set isCompleted. Because isCompleted is not a
    // key, they are still offered after a swipe completes the row.
    val accessibilityActions = remember(enabled, onRetcon, onComplete) {
        if (!enabled) {
            emptyList()
        } else {
            buildList {
                add(CustomAccessibilityAction("Mark complete") { onComplete(); true })
                if (onRetcon != null) add(CustomAccessibilityAction("Retcon") { onRetcon(); true })
            }
        }
    }

    Box(
        modifier = modifier
            .onSizeChanged { containerWidth = it.width.toFloat().coerceAtLeast(1f) }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                customActions = accessibilityActions
            }
    ) {
        // Background revealed when swiping right to complete
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    color = Color(0xFF2D5A2D),
                    shape = RoundedCornerShape(10.dp)
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            // The label fades in over the first 30% of the width: at width 300, an offset of 45
            // gives 45 / 90 = 0.5 alpha. Negative offsets clamp to 0.
            Text(
                text = "Done",
                color = Color(0xFF51CF66),
                modifier = Modifier
                    .padding(start = 20.dp)
                    .alpha(min(1f, offsetX / (containerWidth * 0.3f)).coerceAtLeast(0f))
            )
        }

        if (onRetcon != null) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        color = Color(0xFF5A4A2D),
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.CenterEnd
            ) {
                // This mirrors the Done label for left drags: at width 300, an offset of -90 or
                // further gives full alpha. Right drags keep the label hidden.
                val retconAlpha = if (offsetX < 0f) min(1f, abs(offsetX) / (containerWidth * 0.3f)) else 0f
                Text(
                    text = "Retcon",
                    color = Color(0xFFFFB347),
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .alpha(retconAlpha)
                )
            }
        }

        // The offset comes before the background, so the surface slides with the content and
        // uncovers the colored backgrounds drawn beneath it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.surface)
                .alpha(itemAlpha.value)
                .pointerInput(enabled, isCompleted, onRetcon) {
                    // Returning early installs no drag detector. Since isCompleted is a key, the
                    // block restarts when completion changes, so a completed row ignores drags
                    // until externalCompleted rebuilds the state.
                    if (!enabled || isCompleted) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val fraction = offsetX / containerWidth
                            when {
                                fraction >= 0.5f -> {
                                    // The row snaps home at once with no slide animation, and only
                                    // the strikethrough animates.
                                    offsetX = 0f
                                    isCompleted = true
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onComplete()
                                    onEffectTrigger?.invoke()
                                    // The two animations run one after the other in a single
                                    // coroutine, so the line finishes before the content dims to
                                    // 0.4.
                                    scope.launch {
                                        strikethroughProgress.animateTo(1f, tween(200))
                                        itemAlpha.animateTo(0.4f, tween(150))
                                    }
                                }
                                // A retcon leaves isCompleted unchanged, so the row stays
                                // draggable.
                                fraction <= -0.5f && onRetcon != null -> {
                                    offsetX = 0f
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onRetcon()
                                    scope.launch { strikethroughProgress.animateTo(0f, tween(150)) }
                                }
                                else -> {
                                    offsetX = 0f
                                    scope.launch { strikethroughProgress.animateTo(0f, tween(150)) }
                                }
                            }
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            if (!isCompleted) {
                                // Without onRetcon the offset cannot go below zero, so a left drag
                                // neither moves the row nor reveals anything.
                                offsetX = if (onRetcon != null) offsetX + dragAmount else (offsetX + dragAmount).coerceAtLeast(0f)
                                // The line follows the drag distance in either direction, capped
                                // at the full width. At width 300, an offset of -75 gives 0.25.
                                val fraction = (abs(offsetX) / containerWidth).coerceIn(0f, 1f)
                                // snapTo runs on every drag event with no animation, so the line
                                // follows the finger exactly.
                                scope.launch { strikethroughProgress.snapTo(fraction) }
                            }
                        }
                    )
                }
        ) {
            content()
        }

        // Draw the strikethrough line through the item midpoint
        Canvas(
            modifier = Modifier.matchParentSize()
        ) {
            if (strikethroughProgress.value > 0f) {
                // The color follows the sign of the offset when the line is drawn. An offset of
                // zero, including right after any release, draws green.
                val lineColor = if (offsetX < 0) Color(0xFFFFB347) else Color(0xFF51CF66)
                val strokeWidth = 2.dp.toPx()
                val midY = size.height / 2f
                // The line starts at the left edge and its length is the width times the progress,
                // so a progress of 0.5 crosses half the row.
                drawLine(
                    color = lineColor,
                    start = Offset(x = 0f, y = midY),
                    end = Offset(x = size.width * strikethroughProgress.value, y = midY),
                    strokeWidth = strokeWidth,
                )
            }
        }
    }
}

/**
 * Strikethrough progress shown at rest for the given completion state.
 */
fun restingStrikethrough(externalCompleted: Boolean): Float = if (externalCompleted) 1f else 0f

/**
 * Content alpha shown at rest for the given completion state.
 */
fun restingAlpha(externalCompleted: Boolean): Float = if (externalCompleted) 0.4f else 1f
