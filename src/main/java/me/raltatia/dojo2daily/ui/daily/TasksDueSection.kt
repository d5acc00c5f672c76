package me.raltatia.dojo2daily.ui.daily

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import me.raltatia.dojo2daily.domain.model.TaskDue

/**
 * The "Tasks due" section: a collapsible header with a task count and a "Sweep now" action,
 * and, when expanded, one row per task. Tap a row to act on it; swipe an open row to drop it.
 */
private const val TAG = "TasksDueSection"

/** Maps a task + the plan's scheduled/completed id-sets onto its [TaskRowState]. */
fun taskRowState(
    task: TaskDue,
    scheduledTaskIds: Set<String>,
    completedTaskIds: Set<String>,
): TaskRowState {
    // A task without an id can never match either set, so it gets its own state and is never
    // droppable.
    val id = task.id ?: return TaskRowState.ID_LESS
    return when {
        // Completed is checked first, so a task that is in both sets renders as done rather than
        // open.
        id in completedTaskIds -> TaskRowState.SCHEDULED_DONE
        id in scheduledTaskIds -> TaskRowState.SCHEDULED_OPEN
        else -> TaskRowState.NORMAL
    }
}

/**
 * Emits the collapsible Tasks-due section as a single item of the enclosing lazy list.
 * [initiallyExpanded] defaults to `false` — collapsed by default.
 *
 * [scheduledTaskIds] / [completedTaskIds] drive each row's schedule state.
 */
fun LazyListScope.tasksDueSection(
    tasks: List<TaskDue>,
    actions: TaskDueActions = TaskDueActions.NoOp,
    showOverdue: Boolean = true,
    initiallyExpanded: Boolean = false,
    scheduledTaskIds: Set<String> = emptySet(),
    completedTaskIds: Set<String> = emptySet(),
    sweepInFlight: Boolean = false,
) {
    // The fixed key keeps the saved expanded flag tied to this item when other list items shift,
    // so a lazy list can hold only one such section.
    item(key = "tasks-due-section") {
        // initiallyExpanded is read only when the state is first created, and a later change to
        // the argument is ignored. The flag is restored after recreation.
        var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
        // The count and the sweep action stay on the header even with no tasks.
        val hasDue = tasks.isNotEmpty()

        Column {
            // Header doubles as an accessibility heading.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        // At least 48dp tall across the whole row, not just the chevron.
                        .heightIn(min = 48.dp)
                        .then(
                            if (hasDue) {
                                // With no tasks the header isn't clickable, so expanded can't be
                                // toggled.
                                Modifier.clickable { expanded = !expanded }
                            } else {
                                Modifier
                            },
                        ).padding(vertical = 8.dp)
                        .semantics {
                            heading()
                        },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Tasks due",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(8.dp))
                // The count includes scheduled and done rows, not just droppable ones.
                Text(
                    text = "· ${tasks.size}",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                if (hasDue) {
                    // 8 dp gap between the chevron and the Sweep button.
                    Text(
                        text = if (expanded) "▾" else "▸",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // Sweep-now lives on the always-present header so it is reachable even with zero tasks.
                SweepAction(sweepInFlight = sweepInFlight, onSweep = actions.onSweep)
            }
            // If the tasks empty out while expanded, the body hides but expanded stays true, so
            // tasks that come back show expanded.
            AnimatedVisibility(visible = expanded && hasDue) {
                Column {
                    // Explicit keys so per-row state follows its row; an ID-less task falls back
                    // to its index plus its name.
                    tasks.forEachIndexed { index, task ->
                        key(task.id ?: "$index-${task.task}") {
                            val rowState = taskRowState(task, scheduledTaskIds, completedTaskIds)
                            TaskDueRow(
                                task = task,
                                showOverdue = showOverdue,
                                rowState = rowState,
                                onSchedule = { actions.onSchedule(task) },
                                // Only an *open, un-scheduled* task is droppable via swipe.
                                onDrop =
                                    if (rowState == TaskRowState.NORMAL) {
                                        { actions.onDrop(task, index) }
                                    } else {
                                        null
                                    },
                            )
                        }
                    }
                }
            }
            // This gap follows the section whether it is collapsed, expanded or empty.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * The "Sweep now" affordance. Idle it is a refresh `IconButton`; while the sweep is in flight
 * it is replaced by a `CircularProgressIndicator` in a 48dp box, labelled "Sweep in progress"
 * for screen readers.
 */
@Composable
private fun SweepAction(
    sweepInFlight: Boolean,
    onSweep: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While in flight the button is gone, so a second sweep can't be started from here. The fixed
    // 48dp box keeps the header's size steady during the swap.
    if (sweepInFlight) {
        Box(
            modifier =
                modifier
                    .size(48.dp)
                    .semantics { contentDescription = SWEEP_IN_PROGRESS_DESCRIPTION },
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    } else {
        IconButton(onClick = onSweep, modifier = modifier) {
            Icon(Icons.Outlined.Refresh, contentDescription = SWEEP_NOW_DESCRIPTION)
        }
    }
}

const val SWEEP_NOW_DESCRIPTION = "Sweep now"

/** Announced (as the spinner's label) for the whole in-flight window — see [SweepAction]. */
const val SWEEP_IN_PROGRESS_DESCRIPTION = "Sweep in progress"

/**
 * One task row: tap to act on it, swipe to drop it. [onDrop] is null for a row that can't be
 * dropped, which then renders without the swipe gesture.
 */
@Composable
private fun TaskDueRow(
    task: TaskDue,
    showOverdue: Boolean,
    rowState: TaskRowState,
    onSchedule: () -> Unit,
    onDrop: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    if (onDrop == null) {
        // Not droppable: render the row without the swipe wrapper.
        TaskDueRowContent(task, showOverdue, rowState, onSchedule, modifier)
    } else {
        // The caller's modifier goes on the swipe wrapper only, so it isn't applied twice.
        SwipeToDrop(onDrop = onDrop, dropLabel = "Drop '${task.task}'", modifier = modifier) {
            TaskDueRowContent(task, showOverdue, rowState, onSchedule)
        }
    }
}

/** The accessibility click label announced for a row in the given [rowState]. */
private fun scheduleClickLabel(
    task: TaskDue,
    rowState: TaskRowState,
): String =
    when (rowState) {
        // Every state shares the same onSchedule click. Only the spoken label differs, so
        // actions.onSchedule must handle all four states.
        TaskRowState.NORMAL -> "Schedule '${task.task}'"
        TaskRowState.SCHEDULED_OPEN -> "Remove '${task.task}' from plan"
        TaskRowState.SCHEDULED_DONE -> "'${task.task}' is already done"
        TaskRowState.ID_LESS -> "Diagnose '${task.task}'"
    }

@Composable
private fun TaskDueRowContent(
    task: TaskDue,
    showOverdue: Boolean,
    rowState: TaskRowState,
    onSchedule: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scheduled-open and scheduled-done rows are both struck through.
    val struck = rowState == TaskRowState.SCHEDULED_OPEN || rowState == TaskRowState.SCHEDULED_DONE
    // Only ID-less rows use the dimmed colour.
    val titleColor =
        when (rowState) {
            TaskRowState.ID_LESS -> MaterialTheme.colorScheme.onSurfaceVariant
            TaskRowState.NORMAL, TaskRowState.SCHEDULED_OPEN, TaskRowState.SCHEDULED_DONE ->
                MaterialTheme.colorScheme.onSurface
        }
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                // At least a 48dp touch target.
                .heightIn(min = 48.dp)
                .clickable(onClickLabel = scheduleClickLabel(task, rowState), onClick = onSchedule)
                .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text =
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            textDecoration = if (struck) TextDecoration.LineThrough else TextDecoration.None,
                            color = titleColor,
                        ),
                    ) { append(task.task) }
                },
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // A done row also gets the strike-through.
        if (rowState == TaskRowState.SCHEDULED_DONE) {
            TaskDuePill(
                text = "Done",
                container = MaterialTheme.colorScheme.secondaryContainer,
                content = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
        if (showOverdue) {
            // A null, zero or negative daysOverdue shows no pill.
            val overdue = task.daysOverdue?.takeIf { it > 0 }
            if (overdue != null) {
                TaskDuePill(
                    text = "${overdue}d overdue",
                    container = MaterialTheme.colorScheme.errorContainer,
                    content = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
        // The role pill appears only when role is non-null.
        task.role?.let { role ->
            TaskDuePill(
                text = role,
                container = MaterialTheme.colorScheme.surfaceVariant,
                content = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Horizontal offset past `DROP_THRESHOLD × rowWidth` commits the drop on release. */
private const val DROP_THRESHOLD = 0.5f

/**
 * Swipe-to-drop gesture wrapper for one row. Tracks horizontal drag into `offsetX` and fades the
 * row as it travels; on release past the threshold it fires [onDrop] (with a haptic confirm),
 * otherwise the row snaps back to 0. The same drop is offered as a custom accessibility action.
 */
@Composable
private fun SwipeToDrop(
    onDrop: () -> Unit,
    dropLabel: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    var offsetX by remember { mutableFloatStateOf(0f) }
    // Starts at 1 rather than 0, and onSizeChanged never sets it below 1, so the offset/width
    // divisions never divide by zero before or after layout.
    var containerWidth by remember { mutableFloatStateOf(1f) }
    val haptic = LocalHapticFeedback.current
    // The accessibility equivalent of the gesture: TalkBack surfaces this in the actions menu.
    // Allocated once per (label, callback) so `semantics {}` isn't handed a new list on every
    // recomposition.
    val dropAction =
        remember(dropLabel, onDrop) {
            // The action drops immediately with no threshold, then reports the action as handled.
            listOf(CustomAccessibilityAction(dropLabel) { onDrop(); true })
        }
    Box(
        modifier =
            modifier
                .onSizeChanged { containerWidth = it.width.toFloat().coerceAtLeast(1f) }
                .semantics { customActions = dropAction }
                .offset { IntOffset(offsetX.roundToInt(), 0) }
                .graphicsLayer { alpha = 1f - (abs(offsetX) / containerWidth).coerceIn(0f, 1f) * 0.6f }
                .pointerInput(onDrop) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val dropped = abs(offsetX) / containerWidth >= DROP_THRESHOLD
                            offsetX = 0f
                            if (dropped) {
                                // Haptic feedback fires only when the drop commits.
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onDrop()
                            }
                        },
                        onDragCancel = { offsetX = 0f },
                        onHorizontalDrag = { _, dragAmount -> offsetX += dragAmount },
                    )
                },
    ) { content() }
}

@Composable
private fun TaskDuePill(
    text: String,
    container: Color,
    content: Color,
) {
    Text(
        text = text,
        modifier =
            Modifier
                .background(container, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        color = content,
        style = MaterialTheme.typography.labelSmall,
    )
}
