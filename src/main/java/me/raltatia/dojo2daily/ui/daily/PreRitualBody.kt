package me.raltatia.dojo2daily.ui.daily

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges

private const val TAG = "PreRitualBody"

/**
 * PreRitual timeline content.
 *
 * Renders, in order:
 *
 * 1. Tasks-due section.
 * 2. Appointments section — the **block** waypoints of [prep].
 *    When there are none, an empty-state row plus the
 *    `+ Termin hinzufügen` button is shown. Tapping the button opens the
 *    [AddBlockDialog], which lets the user add an ad-hoc block.
 * 3. A divider.
 * 4. "Ritual starten" button — shown until the user taps it.
 * 5. Wizard block — shown only *after* the user taps "Ritual starten".
 *    System back hides the wizard again.
 */
@Composable
fun PreRitualBody(
    prep: DailyPrep,
    actions: TimelineActions,
    onAddAppointment: (BlockDef) -> Unit,
    onSubmitRitual: (RitualSubmission) -> Unit,
    isSubmitting: Boolean,
    // Default logging dispatcher so hosts that don't yet wire editing
    // keep compiling.
    onSaveBlockEdit: (BlockId, BlockEditChanges) -> Unit = { id, _ ->
        DojoLogger.default.warn(TAG, "editBlock confirmed with no host wiring for $id")
    },
    // Tasks-due section actions. Default-wired no-op so hosts/previews
    // that have no tap handler keep compiling.
    taskDueActions: TaskDueActions = TaskDueActions.NoOp,
    // The AddBlockDialog's "saveToTasks" callback, as a raw
    // (title, date, tags) triple.
    onSaveToTasks: (
        title: String,
        targetDate: LocalDate,
        tags: List<String>?,
    ) -> Unit = { title, _, _ ->
        DojoLogger.default.warn(TAG, "onSaveToTasks confirmed with no host wiring for '$title'")
    },
    // The date the AddBlockDialog's save-to-Tasks option targets.
    // `null` leaves the dialog on its own default.
    saveToTasksToday: LocalDate? = null,
    // Task ids handed through to the tasks-due section; default empty.
    scheduledTaskIds: Set<String> = emptySet(),
    completedTaskIds: Set<String> = emptySet(),
    // Whether the tasks sweep is in flight; handed through to the
    // tasks-due section.
    sweepInFlight: Boolean = false,
    // Fired when the user taps "Ritual starten", right after the wizard
    // is revealed. Default logs a warning so hosts/previews without
    // wiring keep compiling.
    onBeginRitual: () -> Unit = {
        DojoLogger.default.warn(TAG, "onBeginRitual tapped with no host wiring")
    },
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the add dialog open, and the wizard revealed, across configuration
    // changes.
    var showAddDialog by rememberSaveable { mutableStateOf(false) }
    var ritualStarted by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the flags above, so an open edit dialog closes when the activity is
    // recreated, while an open add dialog reopens.
    var editingBlock by remember { mutableStateOf<Waypoint?>(null) }

    // Route the timeline's edit requests into the local dialog.
    val hostActions = remember(actions) {
        // Keyed on actions, so a new actions instance from the host rebuilds the copy. Only
        // onEditBlock is replaced, and every other callback passes through unchanged.
        actions.copy(onEditBlock = { editingBlock = it })
    }
    // Recomputed only when prep changes, not on every recomposition.
    val appointments = remember(prep) { prep.waypoints.filter { it.isBlock() } }

    // Enabled only while the wizard is visible. Otherwise back falls through to the host's
    // handling.
    BackHandler(enabled = ritualStarted) { ritualStarted = false }

    LazyColumn(
        modifier = modifier.fillMaxSize().testTag(PreRitualTags.PRE_RITUAL),
        contentPadding = PaddingValues(16.dp),
    ) {
        tasksDueSection(
            prep.tasksDue,
            taskDueActions,
            true,
            scheduledTaskIds = scheduledTaskIds,
            completedTaskIds = completedTaskIds,
            sweepInFlight = sweepInFlight,
        )
        // When there are no appointments, the add button is emitted here instead of by
        // appointmentsSection.
        if (appointments.isEmpty()) {
            item(key = "appointments-empty") {
                Text("Heute keine Termine")
            }
            item(key = "appointments-empty-add") {
                Button(
                    onClick = { showAddDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("+ Termin hinzufügen")
                }
            }
        } else {
            appointmentsSection(appointments, false, hostActions) { showAddDialog = true }
        }
        item(key = "pre-ritual-divider") {
            HorizontalDivider()
        }
        // Exactly one of the begin button or the wizard is present. Their distinct keys let the
        // list swap them without reusing item state.
        if (!ritualStarted) {
            item(key = "pre-ritual-begin") {
                Button(
                    onClick = {
                        ritualStarted = true
                        onBeginRitual()
                    },
                    modifier = Modifier.fillMaxWidth().testTag(PreRitualTags.BEGIN_RITUAL),
                ) {
                    Text("Ritual starten")
                }
            }
        } else {
            item(key = "pre-ritual-wizard") {
                WizardBody(prep, onSubmitRitual, isSubmitting)
            }
        }
    }

    // One dialog serves both modes. A non-null editingBlock makes it an edit, even if
    // showAddDialog is also set.
    if (showAddDialog || editingBlock != null) {
        // Editing an existing block saves a sparse edit; otherwise a new
        // appointment is added.
        val onDialogConfirm: (BlockDef) -> Unit = { block ->
            val target = editingBlock
            if (target != null) {
                val blockId = target.blockId
                // A block waypoint without a blockId cannot be addressed for saving. The edit is
                // logged and dropped, and the dialog still closes below.
                if (blockId != null) {
                    onSaveBlockEdit(blockId, sparseBlockEditChanges(target, block))
                } else {
                    DojoLogger.default.error(TAG, "editBlock confirm with no blockId: ${target.label}", null)
                }
            } else {
                onAddAppointment(block)
            }
            showAddDialog = false
            editingBlock = null
        }
        // Clears both flags so that neither the add mode nor the edit mode reopens on the next
        // recomposition.
        val onDialogDismiss: () -> Unit = {
            showAddDialog = false
            editingBlock = null
        }
        // Two call sites so that a null date omits the argument entirely and AddBlockDialog keeps
        // its own default, rather than receiving null.
        if (saveToTasksToday != null) {
            AddBlockDialog(
                defaultLoadFrom(prep.waypoints),
                editingBlock,
                today = saveToTasksToday,
                onConfirm = onDialogConfirm,
                onSaveToTasks = onSaveToTasks,
                onDismiss = onDialogDismiss,
            )
        } else {
            AddBlockDialog(
                defaultLoadFrom(prep.waypoints),
                editingBlock,
                onConfirm = onDialogConfirm,
                onSaveToTasks = onSaveToTasks,
                onDismiss = onDialogDismiss,
            )
        }
    }
}
