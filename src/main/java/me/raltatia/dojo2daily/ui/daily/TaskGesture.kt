package me.raltatia.dojo2daily.ui.daily

import java.util.concurrent.CancellationException

import me.raltatia.dojo2daily.domain.model.TaskDue

/** Write one task change, then emit an undo event that puts the task back at its index. */
internal suspend fun DailyViewModel.taskGesture(
    id: String,
    label: String,
    restoreTask: TaskDue,
    insertIndex: Int,
    failureOp: String,
    write: suspend (String) -> Unit
) {
    try {
        write(id)
        // The undo is offered only after the write returns, so a failed write offers none.
        _taskUndo.tryEmit(
            TaskUndoEvent(
                message = label,
                task = restoreTask,
                index = insertIndex,
                undo = { restoreTaskDue(restoreTask, insertIndex) }
            )
        )
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as a failed save.
        throw e
    } catch (e: Exception) {
        logger.error("DailyViewModel", "$failureOp failed", e)
        _errorMessage.tryEmit("Could not save change")
    }
}
