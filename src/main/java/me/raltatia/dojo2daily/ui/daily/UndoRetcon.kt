/*
 * Undoes a retcon on the server for the currently selected date, branching on whether the target
 * is a habit or a block. Any failure other than cancellation is logged and shown as a fixed
 * message.
 */
package me.raltatia.dojo2daily.ui.daily

import java.util.concurrent.CancellationException

/** Call the server undo for the habit or block the banner targeted. */
internal suspend fun DailyViewModel.undoRetcon(target: RetconUndoTarget) {
    try {
        val date = _currentDate.value
        when (target) {
            is RetconUndoTarget.Habit -> repository.undoRetconHabit(date, target.id)
            is RetconUndoTarget.Block -> repository.undoRetconBlock(date, target.blockId)
        }
    } catch (e: CancellationException) {
        // Cancellation propagates instead of surfacing as an undo error.
        throw e
    } catch (e: Exception) {
        logger.error("DailyViewModel", "undoRetcon failed", e)
        _errorMessage.tryEmit("Could not undo retcon")
    }
}
