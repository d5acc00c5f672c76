/*
 * Shows each message string collected from a flow as a short snackbar, and since emit suspends
 * until that snackbar closes, later messages wait their turn.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class DailyRouteSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(message: String) {
        snackbarHostState.showSnackbar(
            message = message,
            duration = SnackbarDuration.Short,
        )
    }
}
