/*
 * Shows each string emitted into it as a short snackbar on the given host state.
 */
package me.raltatia.dojo2daily.ui.habits

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

private class HabitsSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * Suspends until the snackbar is dismissed, so later emitted messages wait their turn in the
     * collecting flow.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(
            message = value,
            duration = SnackbarDuration.Short,
        )
    }
}
