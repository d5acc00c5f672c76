/*
 * Renders the daily dashboard as one lazy list built from a DailyPrep, plus standalone pieces for
 * date navigation, the intention, the mode switch and the reset. DashboardBody derives timeline
 * and habit-garden models from the prep and adds list items in a fixed order. It branches on the
 * day mode to show either the waypoint timeline or the appointments and habit garden. It also owns
 * the state of the shared add/edit block dialog: the add buttons set `showAddBlockDialog`, and the
 * copied `onEditBlock` sets `editingBlock`. Either one being set shows the dialog, and confirming
 * or dismissing clears both. Persistence happens only through the callbacks the host passes in.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.ui.components.ScreenHeader
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges

/**
 * Log tag for the default `onSaveToTasks` warning and for the error raised when an edit is
 * confirmed without a block id.
 */
private const val TAG = "DashboardBody"

/**
 * Scrollable body of the daily dashboard: header, optional editing indicator,
 * intention banner, tasks due, the timeline (structured) or appointments and
 * habit garden (minimal), the mode switch and the reset control.
 */
@Composable
@Suppress("LongParameterList")
fun DashboardBody(
    prep: DailyPrep,
    viewedDate: LocalDate,
    serverToday: LocalDate?,
    dashboardActions: DashboardActions,
    timelineActions: TimelineActions,
    taskDueActions: TaskDueActions = TaskDueActions.NoOp,
    showOverdue: Boolean = true,
    showDetail: Boolean = true,
    /**
     * Id of the block that should display quick-tap energy buttons. Null hides
     * the buttons.
     */
    energyQuickTapBlockId: BlockId? = null,
    /**
     * Persists an edit to an existing block row. The dashboard invokes it with
     * the sparse [BlockEditChanges] when the user confirms the edit dialog.
     * Default is a no-op.
     */
    onSaveBlockEdit: (BlockId, BlockEditChanges) -> Unit = { _, _ -> },
    lateBlockIds: Set<BlockId> = emptySet(),
    overflowedBlockIds: Set<BlockId> = emptySet(),
    nowMinutes: Int? = null,
    /**
     * Saves text from the add-block dialog as a task. The default only logs a
     * warning that no host wiring is present.
     */
    onSaveToTasks: (String, LocalDate, List<String>?) -> Unit = { title, _, _ ->
        DojoLogger.default.warn(TAG, "onSaveToTasks confirmed with no host wiring for '$title'")
    },
    /**
     * Today's date handed to the add-block dialog. When null the dialog is
     * opened without it.
     */
    saveToTasksToday: LocalDate? = null,
    scheduledTaskIds: Set<String> = emptySet(),
    completedTaskIds: Set<String> = emptySet(),
    sweepInFlight: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Derived timeline and habit-garden models, recomputed only when their inputs change.
    val prepared = remember(prep, lateBlockIds, overflowedBlockIds, nowMinutes) {
        // Keyed on all four inputs, so each new `nowMinutes` value rebuilds the prepared timeline,
        // even when the prep itself is unchanged.
        prepareTimeline(
            prep,
            DojoLogger.default,
            lateBlockIds,
            overflowedBlockIds,
            nowMinutes,
        )
    }
    // Keyed only on `prep`, so late or overflowed ids and `nowMinutes` never trigger a recompute
    // of the garden.
    val gardenModel = remember(prep) { computeHabitGarden(prep, DojoLogger.default) }

    // Add-block dialog state. Used for both add and edit; editing is signalled
    // by `editingBlock` being non-null.
    var showAddBlockDialog by rememberSaveable { mutableStateOf(false) }
    // Held with `remember` rather than `rememberSaveable`, unlike `showAddBlockDialog`, so the
    // edit target is not carried across a configuration change.
    var editingBlock by remember { androidx.compose.runtime.mutableStateOf<Waypoint?>(null) }
    // Copy of the actions record whose `onEditBlock` opens the dialog in edit
    // mode; every other callback passes through unchanged.
    val actions = remember(timelineActions) {
        // A new `timelineActions` instance produces a new copy. The replaced `onEditBlock` only
        // records the waypoint, and the non-null value is what opens the dialog below in edit
        // mode.
        timelineActions.copy(onEditBlock = { editingBlock = it })
    }

    // Every item has a fixed string key, which lets the lazy list keep item identity as sections
    // appear or disappear between recompositions.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag(DailyBodyTags.DASHBOARD),
        contentPadding = PaddingValues(16.dp),
    ) {
        item(key = "header") {
            ScreenHeader(
                systemName = "Daily Ritual",
                subtitle = viewedDate.format(HEADER_SUBTITLE_DATE),
                viewedDate = viewedDate,
            )
        }

        // Shown only when the server date is known and differs from the viewed date. A null
        // `serverToday` hides the indicator. For example, viewing an earlier day shows "Editing"
        // followed by that day and month name.
        if (serverToday != null && viewedDate != serverToday) {
            item(key = "editing-indicator") {
                Text(
                    text = "Editing ${viewedDate.format(EDITING_DATE)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.tertiary,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }

        item(key = "intention-banner") {
            IntentionBanner(
                intention = prep.intention,
                onEditIntention = dashboardActions.onEditIntention,
            )
        }

        // Added ahead of the mode-dependent sections, so tasks due sit above the timeline or the
        // appointments in both modes.
        tasksDueSection(
            tasks = prep.tasksDue,
            actions = taskDueActions,
            showOverdue = showOverdue,
            scheduledTaskIds = scheduledTaskIds,
            completedTaskIds = completedTaskIds,
            sweepInFlight = sweepInFlight,
        )

        // `prep.dayMode` can be null, as the mode-switch item checks. With only two modes, null is
        // the one case where neither branch adds content.
        if (prep.dayMode == DayMode.STRUCTURED) {
            waypointTimeline(
                prepared = prepared,
                showDetail = showDetail,
                frozenSchedule = prep.frozenSchedule,
                actions = actions,
                energyQuickTapBlockId = energyQuickTapBlockId,
                onShowAddBlock = { showAddBlockDialog = true },
                // Reflow is only offered when viewing today.
                onReflow = if (serverToday != null && viewedDate == serverToday) {
                    // When `serverToday` is null or the viewed date is another day, null is passed
                    // instead, so the timeline receives no reflow callback.
                    dashboardActions.onReflowDay
                } else {
                    null
                },
            )
        } else if (prep.dayMode == DayMode.MINIMAL) {
            // In minimal mode only block waypoints are listed as appointments. They get the copied
            // `actions`, so tapping edit on an appointment opens the dialog.
            val appointments = prep.waypoints.filter { it.isBlock() }
            appointmentsSection(
                blocks = appointments,
                editable = true,
                actions = actions,
                onShowAddBlock = { showAddBlockDialog = true },
            )
            // Receives the original `timelineActions`, not the copy, so an `onEditBlock` call from
            // the garden goes straight to the host instead of opening the edit dialog.
            habitGarden(
                model = gardenModel,
                actions = timelineActions,
            )
        }

        // The spacer is emitted even when the mode is null and the switch is hidden, so the gap
        // above the reset control stays the same.
        item(key = "mode-switch") {
            Spacer(Modifier.height(24.dp))
            val mode = prep.dayMode
            if (mode != null) {
                ModeSwitchControl(dayMode = mode, onSwitchMode = dashboardActions.onSwitchMode)
            }
        }
        item(key = "reset") {
            Spacer(Modifier.height(24.dp))
            ResetControl(onResetRitual = dashboardActions.onResetRitual)
        }
    }

    // Add / edit block dialog. `editingBlock != null` routes through the
    // edit path; otherwise add mode.
    if (showAddBlockDialog || editingBlock != null) {
        // Reads `editingBlock` when the user confirms, not when the lambda is built. Both the add
        // and edit paths end by clearing both flags, which removes the dialog.
        val onConfirm: (BlockDef) -> Unit = { block ->
            val editTarget = editingBlock
            if (editTarget != null) {
                // A waypoint without a block id cannot be saved as an edit. The error is logged,
                // the dialog still closes, and nothing is persisted.
                val id = editTarget.blockId
                if (id != null) {
                    // Only fields that differ from the stored waypoint land in `changes`.
                    onSaveBlockEdit(id, sparseBlockEditChanges(editTarget, block))
                } else {
                    DojoLogger.default.error(TAG, "editBlock confirm with no blockId: ${editTarget.label}", null)
                }
            } else {
                // Add mode hands the full BlockDef to the host. No sparse diff is computed because
                // there is no stored waypoint to compare against.
                timelineActions.onAddBlock(block)
            }
            showAddBlockDialog = false
            editingBlock = null
        }
        // Dismissing clears both flags in the same way as confirming, so neither mode can leave
        // the dialog showing.
        val onDismiss: () -> Unit = {
            showAddBlockDialog = false
            editingBlock = null
        }
        // The two calls differ only in `today`. When `saveToTasksToday` is null, the dialog falls
        // back to its own default for that parameter.
        if (saveToTasksToday != null) {
            AddBlockDialog(
                defaultLoad = defaultLoadFrom(prep.waypoints),
                editing = editingBlock,
                today = saveToTasksToday,
                onConfirm = onConfirm,
                onSaveToTasks = onSaveToTasks,
                onDismiss = onDismiss,
            )
        } else {
            // The same default load, editing target and callbacks are passed here, so add and edit
            // behave alike apart from the missing date.
            AddBlockDialog(
                defaultLoad = defaultLoadFrom(prep.waypoints),
                editing = editingBlock,
                onConfirm = onConfirm,
                onSaveToTasks = onSaveToTasks,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Both patterns are pinned to `Locale.UK`, so weekday and month names come out in English whatever
 * the device locale. The subtitle shows weekday, day number and full month; the editing label
 * omits the weekday.
 */
private val HEADER_SUBTITLE_DATE = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)
private val EDITING_DATE = DateTimeFormatter.ofPattern("d MMMM", Locale.UK)

// === Date navigation header ===

private val NAV_CENTRE_DATE = DateTimeFormatter.ofPattern("d MMM", Locale.UK)

/**
 * Compact date navigation bar. Back / forward shift [viewedDate] by one day
 * through [onNavigateDate]; the centre button calls [onNavigateToday].
 */
@Suppress("LongParameterList")
@Composable
fun DateNavBar(
    viewedDate: LocalDate,
    serverToday: LocalDate?,
    onNavigateDate: (LocalDate) -> Unit,
    onNavigateToday: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Equality with a null `serverToday` is false, so until the server date is known the centre
    // button shows the formatted date rather than "Today".
    val isToday = viewedDate == serverToday
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `minusDays` crosses month and year boundaries. Stepping back from the first of a month
        // gives the last day of the previous month.
        IconButton(onClick = { onNavigateDate(viewedDate.minusDays(1)) }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Previous day",
            )
        }
        // Calls `onNavigateToday` even when the viewed date already is today. Whether that does
        // anything is up to the host.
        TextButton(onClick = onNavigateToday) {
            Text(
                text = if (isToday) "Today" else viewedDate.format(NAV_CENTRE_DATE),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Forward navigation is always enabled and is not bounded by `serverToday`, so future
        // dates can be reached one day at a time.
        IconButton(onClick = { onNavigateDate(viewedDate.plusDays(1)) }, enabled = true) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = "Next day",
            )
        }
    }
}

// === Intention banner ===

/**
 * The user's stated intention for the day. Tap to edit; saving passes the
 * draft to [onEditIntention]. With no intention a button offers to set one.
 */
@Composable
fun IntentionBanner(
    intention: String?,
    onEditIntention: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // `rememberSaveable` so an unsaved draft survives configuration change.
    var editing by rememberSaveable { mutableStateOf(false) }
    // Keyed on `intention`: when a new intention arrives, the saved draft is discarded and reset
    // to it. A null intention starts the draft as an empty string.
    var draft by rememberSaveable(intention) { mutableStateOf(intention.orEmpty()) }
    val focusRequester = remember { FocusRequester() }

    // `LaunchedEffect(Unit)` runs each time this branch enters composition, so every switch into
    // editing moves focus into the field once.
    if (editing) {
        // Request focus whenever the field mounts.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            label = { Text("Today I will…") },
            trailingIcon = {
                Row {
                    // Save is disabled for blank drafts, including whitespace-only text, so this
                    // button never passes an empty intention. It leaves edit mode right after
                    // handing the draft over.
                    IconButton(
                        onClick = {
                            onEditIntention(draft)
                            editing = false
                        },
                        enabled = draft.isNotBlank(),
                    ) {
                        Icon(Icons.Default.Check, contentDescription = "Save intention")
                    }
                    // Cancel restores the draft to the last known intention before leaving edit
                    // mode. Without this, the next edit would start from the abandoned text.
                    IconButton(
                        onClick = {
                            draft = intention.orEmpty()
                            editing = false
                        },
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Cancel")
                    }
                }
            },
            singleLine = false,
            maxLines = 3,
            modifier = modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .focusRequester(focusRequester)
                .testTag(DashboardTags.INTENTION_FIELD),
        )
    } else if (intention != null) {
        Column(
            modifier = modifier.fillMaxWidth(),
        ) {
            // Eyebrow label above the tap-to-edit intention text.
            Text(
                text = "Today I will…",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The tap handler and the semantics action both set `editing`. The semantics action
            // returns true to report that the click was handled, and gives accessibility services
            // a labelled button action.
            Text(
                text = intention,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .fillMaxWidth()
                    .clickable { editing = true }
                    .semantics {
                        role = Role.Button
                        onClick("Edit intention") {
                            editing = true
                            true
                        }
                    }
                    // Lets multi-line text grow the clickable area vertically.
                    .wrapContentHeight()
                    .padding(bottom = 16.dp),
            )
        }
    } else {
        // Reached only when not editing and the intention is null. An empty but non-null intention
        // takes the text branch above instead.
        TextButton(
            onClick = { editing = true },
            modifier = modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
        ) {
            Text("+ Set my intention")
        }
    }
}

// === Mode controls ===

/**
 * Mode switch affordance. It surfaces the other mode (the one the user would
 * switch to), not the current one: [DayMode.STRUCTURED] offers "↓ Switch to
 * Minimal" and [DayMode.MINIMAL] offers "↑ Switch to Structured".
 */
@Composable
fun ModeSwitchControl(
    dayMode: DayMode,
    onSwitchMode: (DayMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The `when` has no else branch, so it covers both DayMode values. The pair is always the
    // label and target for the opposite mode: STRUCTURED gives MINIMAL, and MINIMAL gives
    // STRUCTURED.
    val (label, targetMode) = when (dayMode) {
        DayMode.STRUCTURED -> "↓ Switch to Minimal" to DayMode.MINIMAL
        DayMode.MINIMAL -> "↑ Switch to Structured" to DayMode.STRUCTURED
    }
    TextButton(
        onClick = { onSwitchMode(targetMode) },
        modifier = modifier.fillMaxWidth(),
    ) { Text(label) }
}

/** Destructive ritual reset. Always asks for confirmation first. */
@Composable
fun ResetControl(
    onResetRitual: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saveable, so an open confirmation dialog is still showing after a configuration change.
    var showConfirm by rememberSaveable { mutableStateOf(false) }

    if (showConfirm) {
        // Tapping outside the dialog or pressing Cancel only hides it. Reset hides it first and
        // then calls `onResetRitual`, so the callback runs at most once per confirmation.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Reset daily ritual?") },
            text = {
                Text(
                    "This will clear today's ritual — including your intention, " +
                        "energy levels, and appointments — and then reopen so you can " +
                        "start fresh. Past history is preserved.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirm = false
                        onResetRitual()
                    },
                    modifier = Modifier.testTag(DashboardTags.RESET_CONFIRM),
                ) { Text("Reset") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("Cancel") }
            },
        )
    }

    Row(
        horizontalArrangement = Arrangement.Center,
        modifier = modifier.fillMaxWidth(),
    ) {
        // This button only opens the confirmation. `onResetRitual` is reachable solely through the
        // dialog's Reset button.
        TextButton(
            onClick = { showConfirm = true },
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        ) {
            Icon(
                Icons.Default.RestartAlt,
                contentDescription = null,
                modifier = Modifier.padding(end = 4.dp),
            )
            Text("Reset Ritual")
        }
    }
}
