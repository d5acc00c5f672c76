package me.raltatia.dojo2daily.ui.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.model.SyncStatus.Failed
import me.raltatia.dojo2daily.domain.model.SyncStatus.Pending
import me.raltatia.dojo2daily.domain.model.SyncStatus.Stalled
import me.raltatia.dojo2daily.domain.model.SyncStatus.Synced

// `SyncStatus` is the domain model; the UI depends on it directly. The dot fades in and out
// with an `Animatable`. Pure visibility is a top-level fn so tests/previews need no UI.
//
// `SyncStatus` is a 4-state sealed type (Pending / Synced / Failed / Stalled); the dot is
// visible while the status is pending/failed/stalled, or while a just-synced indicator
// is lingering. Three branches of `syncDotVisible` (Pending, Failed, Stalled) all resolve to
// `true`, so `when` remains exhaustive over the sealed type.
//
// `contentDescription` strings:
//   Failed → "Sync failed — tap for details" (em-dash U+2014)
//   Stalled → "Sync stalled — tap for details" (em-dash U+2014)
//   Pending → "Syncing"
private const val LINGER_MS = 800L

/**
 * Synced is visible only while a dot shown by an earlier status is lingering. A first-ever Synced
 * never shows it.
 */
fun syncDotVisible(
    status: SyncStatus,
    wasActive: Boolean,
): Boolean = when (status) {
    is Pending -> true
    is Failed -> true
    is Stalled -> true
    is Synced -> wasActive
}

@Composable
fun SyncDot(
    status: SyncStatus,
    onOpenDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 0, so the first Pending, Failed or Stalled fades in over 100 ms rather than
    // popping in.
    val alpha = remember { Animatable(0f) }
    var wasActive by remember { mutableStateOf(false) }

    // Keyed on status, so any new status cancels the running block. If Pending arrives during the
    // linger delay or the fade-out, the fade stops, wasActive stays true, and the dot animates
    // back to 1 from its current alpha.
    LaunchedEffect(status) {
        when (status) {
            is Pending, is Failed, is Stalled -> {
                wasActive = true
                alpha.animateTo(1f, tween(durationMillis = 100))
            }
            is Synced ->
                if (wasActive) {
                    // Pending then Synced keeps the dot fully visible for 800 ms, then fades it
                    // over 300 ms, about 1.1 s in all.
                    delay(LINGER_MS)
                    alpha.animateTo(0f, tween(durationMillis = 300))
                    // Cleared only after the fade completes, so a cancelled linger leaves the dot
                    // treated as active.
                    wasActive = false
                }
        }
    }

    // Keeps composing until the fade-out reaches 0, even after wasActive is cleared. Reading
    // alpha.value here recomposes on every animation frame.
    if (!syncDotVisible(status, wasActive) && alpha.value <= 0f) return

    // Synced reuses the Pending colour, so the lingering dot does not change colour before fading.
    val colour =
        when (status) {
            is Pending -> MaterialTheme.colorScheme.primary
            is Failed -> MaterialTheme.colorScheme.error
            is Stalled -> MaterialTheme.colorScheme.tertiary
            is Synced -> MaterialTheme.colorScheme.primary
        }

    // Only Failed and Stalled get the 48dp clickable target. Pending and Synced stay 6dp and
    // non-interactive.
    when (status) {
        is Failed ->
            Box(
                modifier =
                    modifier
                        .testTag(SyncDotTags.DOT)
                        .size(48.dp) // tap-target floor
                        .clickable(onClick = onOpenDetails)
                        .semantics {
                            role = Role.Button
                            contentDescription = "Sync failed — tap for details"
                            // Polite announces the change without interrupting current speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                contentAlignment = Alignment.Center,
            ) {
                FailedGlyph(colour, alpha.value)
            }
        is Stalled ->
            Box(
                modifier =
                    modifier
                        .testTag(SyncDotTags.DOT)
                        .size(48.dp) // tap-target floor
                        .clickable(onClick = onOpenDetails)
                        .semantics {
                            role = Role.Button
                            contentDescription = "Sync stalled — tap for details"
                            liveRegion = LiveRegionMode.Polite
                        },
                contentAlignment = Alignment.Center,
            ) {
                StalledGlyph(colour, alpha.value)
            }
        is Pending -> {
            // Accessibility: describe the visible progress indicator so a TalkBack user
            // discovers it as a "Syncing" state.
            Box(
                modifier = modifier.testTag(SyncDotTags.DOT).semantics { contentDescription = "Syncing" },
                contentAlignment = Alignment.TopStart,
            ) {
                Dot(colour, alpha.value)
            }
        }
        is Synced ->
            Box(
                modifier = modifier.testTag(SyncDotTags.DOT),
                contentAlignment = Alignment.TopStart,
            ) {
                // No contentDescription, so the lingering post-sync dot is silent to TalkBack.
                Dot(colour, alpha.value)
            }
    }
}

// The 6dp non-tappable status dot shown while pending or lingering after a sync.
@Composable
private fun Dot(
    colour: Color,
    alpha: Float,
) {
    Canvas(modifier = Modifier.size(6.dp).alpha(alpha)) { drawCircle(color = colour) }
}

// TalkBack reads the 48dp Box's contentDescription, not the glyph content, so `contentDescription
// = null` here prevents double-announcement.
@Composable
private fun FailedGlyph(
    colour: Color,
    alpha: Float,
) {
    Icon(
        Icons.Filled.PriorityHigh,
        contentDescription = null,
        modifier = Modifier.testTag(SyncDotTags.FAILED_GLYPH).size(12.dp).alpha(alpha),
        tint = colour,
    )
}

// Stalled terminal glyph — OUTLINE circle (`Stroke`), visually distinct from the Failed
// `PriorityHigh` glyph, so a stalled batch is identifiable at a glance and testable without colour.
// TalkBack reads the 48dp Box's contentDescription instead.
@Composable
private fun StalledGlyph(
    colour: Color,
    alpha: Float,
) {
    Canvas(modifier = Modifier.testTag(SyncDotTags.STALLED_GLYPH).size(12.dp).alpha(alpha)) {
        drawCircle(color = colour, style = Stroke(width = 2.dp.toPx()))
    }
}
