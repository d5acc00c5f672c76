package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import java.time.format.DateTimeFormatter
import java.util.Locale

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges

private const val TAG = "AppointmentsBody"

/**
 * Locale.UK keeps English day and month names whatever the device locale. The pattern gives the
 * full day name, an unpadded day number and the full month name.
 */
private val APPOINTMENTS_DATE = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)

/**
 * The Planning stream body: a dated heading, the embedded due-task list, then
 * the day's appointments with an "Add appointment" affordance, which is shown
 * even when there are no appointments. [actions] supplies the row actions;
 * [onAddAppointment] receives the new block from [AddBlockDialog] for the host
 * to append.
 */
@Composable
fun AppointmentsBody(
    prep: DailyPrep,
    actions: TimelineActions,
    onAddAppointment: (BlockDef) -> Unit,
    /** The host's write seam for edits to appointment rows. Appointment-row
     *  taps open [AddBlockDialog] in edit mode and the confirmed edit is
     *  routed here ([BlockEditChanges]); the default logs. */
    onSaveBlockEdit: (BlockId, BlockEditChanges) -> Unit = { id, _ ->
        DojoLogger.default.warn(TAG, "editBlock confirmed with no host wiring for $id")
    },
    /** Actions for the embedded due list ([tasksDueSection]); defaults to
     *  no-op. */
    taskDueActions: TaskDueActions = TaskDueActions.NoOp,
    /** Passed through to [tasksDueSection]. */
    showOverdue: Boolean = false,
    /** The Save/Schedule action fed to every [AddBlockDialog] this body
     *  opens (add and edit); the default logs. */
    onSaveToTasks: (title: String, scheduledFor: LocalDate, tags: List<String>?) -> Unit =
        { title, _, _ ->
            DojoLogger.default.warn(TAG, "onSaveToTasks confirmed with no host wiring for '$title'")
        },
    /** Non-null is handed to the dialog as its Save/Schedule date; null
     *  leaves the dialog's own default. */
    saveToTasksToday: LocalDate? = null,
    /** Passed through to [tasksDueSection]. */
    scheduledTaskIds: Set<String> = emptySet(),
    /** Passed through to [tasksDueSection]. */
    completedTaskIds: Set<String> = emptySet(),
    /** Passed through to [tasksDueSection]. */
    sweepInFlight: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Saveable, so an open add dialog survives recreation. editingBlock below is only remembered,
    // so an open edit dialog closes after recreation.
    var showAddDialog by rememberSaveable { mutableStateOf(false) }
    // Non-null = the dialog is in edit mode for that waypoint.
    var editingBlock by remember { mutableStateOf<Waypoint?>(null) }
    // Row taps open this body's edit dialog instead of reaching the host's onBlockClick. Rebuilt
    // only when actions changes, so the copy keeps the host's other callbacks current.
    val hostActions = remember(actions) { actions.copy(onEditBlock = { editingBlock = it }) }
    // prep.waypoints carries tasks too; only blocks render as appointment rows.
    val appointments = remember(prep) { prep.waypoints.filter { it.isBlock() } }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag(DailyBodyTags.APPOINTMENTS),
        contentPadding = PaddingValues(16.dp),
    ) {
        // Lazy item keys must be unique across the whole column, including keys from
        // tasksDueSection and appointmentsSection.
        item(key = "appointments-planning") {
            // Name the calendar day the appointments belong to.
            Text(
                "Planning ${prep.date.format(APPOINTMENTS_DATE)}",
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Planning stream section 1: the due tasks.
        tasksDueSection(
            prep.tasksDue,
            taskDueActions,
            showOverdue,
            scheduledTaskIds = scheduledTaskIds,
            completedTaskIds = completedTaskIds,
            sweepInFlight = sweepInFlight,
        )

        // Planning stream section 2: the day's appointments, then the trailing
        // "Add appointment" affordance; an empty day shows an interim line and
        // the add button.
        if (appointments.isEmpty()) {
            // Stands in for appointmentsSection when the day has no blocks, so the add affordance
            // is still shown.
            item(key = "appointments-empty") { EmptyStateText("Nothing planned for today.") }
            item(key = "appointments-empty-add") {
                Button(onClick = { showAddDialog = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Add appointment")
                }
            }
        } else {
            // Both the section's add affordance and the empty-state button only set showAddDialog;
            // no waypoint is pre-selected.
            appointmentsSection(appointments, false, actions = hostActions, onShowAddBlock = { showAddDialog = true })
        }
    }

    // One dialog with two modes: add (editingBlock == null; seeded via the
    // load-from seam) and edit (prefilled from the tapped block).
    if (showAddDialog || editingBlock != null) {
        // Reads editingBlock before the flags are cleared at the end. An edit whose waypoint has
        // no blockId is logged and dropped, not saved as a new block. Either way both flags are
        // reset, so the dialog always closes on confirm.
        val dialogConfirm = { block: BlockDef ->
            val editing = editingBlock
            if (editing != null) {
                val id = editing.blockId
                if (id != null) {
                    onSaveBlockEdit(id, sparseBlockEditChanges(editing, block))
                } else {
                    DojoLogger.default.error(TAG, "editBlock confirm with no blockId: ${editing.label}", null)
                }
            } else {
                onAddAppointment(block)
            }
            showAddDialog = false
            editingBlock = null
        }
        // Clears both flags, so dismissing leaves neither add nor edit mode pending.
        val dialogDismiss = {
            showAddDialog = false
            editingBlock = null
        }
        // Two calls so that a null date never reaches the dialog; omitting the argument lets its
        // own default apply.
        if (saveToTasksToday != null) {
            AddBlockDialog(
                defaultLoad = defaultLoadFrom(prep.waypoints),
                editing = editingBlock,
                onConfirm = dialogConfirm,
                today = saveToTasksToday,
                onSaveToTasks = onSaveToTasks,
                onDismiss = dialogDismiss,
            )
        } else {
            AddBlockDialog(
                defaultLoad = defaultLoadFrom(prep.waypoints),
                editing = editingBlock,
                onConfirm = dialogConfirm,
                onSaveToTasks = onSaveToTasks,
                onDismiss = dialogDismiss,
            )
        }
    }
}
