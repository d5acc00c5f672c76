package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.model.TaskDue

/**
 * Host-side row actions for the tasks-due section. [onSchedule] is invoked with the row's
 * [TaskDue], [onDrop] with the row's [TaskDue] and its row index, and [onSweep] for the sweep
 * action; [onSweep] defaults to a logged no-op when the host does not wire it.
 */
data class TaskDueActions(
    val onSchedule: (TaskDue) -> Unit,
    val onDrop: (TaskDue, Int) -> Unit,
    val onSweep: () -> Unit =
        {
            DojoLogger.default.warn("TasksDueSection", "onSweep tapped with no host wiring")
        },
) {
    // NoOp keeps the default onSweep, so a sweep tap still logs a warning instead of doing
    // nothing.
    companion object {
        /** Actions that do nothing. */
        val NoOp: TaskDueActions = TaskDueActions(onSchedule = {}, onDrop = { _, _ -> })
    }
}
