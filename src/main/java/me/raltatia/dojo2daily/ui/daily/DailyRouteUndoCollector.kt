/*
 * Shows each collected undo event as a long snackbar, first dismissing the snackbar already on
 * screen when the helper check accepts its visuals, and runs the event's undo callback only when
 * the user taps the action.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import kotlinx.coroutines.flow.FlowCollector

internal class DailyRouteUndoCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<TaskUndoEvent> {
    override suspend fun emit(signal: TaskUndoEvent) {
        val currentSnackbar = snackbarHostState.currentSnackbarData
        if (shouldPreemptForRetconUndo(currentSnackbar?.visuals)) {
            currentSnackbar?.dismiss()
        }
        // The Undo label is offered only when the event carries a callback, so events without one
        // show a plain message.
        val result = snackbarHostState.showSnackbar(
            message = signal.message,
            actionLabel = if (signal.undo != null) "Undo" else null,
            duration = SnackbarDuration.Long,
        )
        if (result == SnackbarResult.ActionPerformed) {
            signal.undo?.invoke()
        }
    }
}
