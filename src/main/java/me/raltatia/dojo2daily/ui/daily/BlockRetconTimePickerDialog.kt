/*
 * Shows a dialog for picking the time a block was completed, starting from the current clock time
 * in 12-hour format. On each recomposition it rebuilds the chosen time from the picker state and
 * asks the caller's isFutureRetcon predicate whether that time is rejected. While it is, Confirm
 * is disabled and an error line above the picker is announced politely to accessibility services.
 * Confirm passes the chosen time to onConfirm, while Cancel and outside dismissal both call
 * onDismiss.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockRetconTimePickerDialog(
    blockName: String,
    onConfirm: (LocalTime) -> Unit,
    onDismiss: () -> Unit,
    isFutureRetcon: (LocalTime) -> Boolean,
) {
    // This is read on every recomposition, but only the first read matters, because the remembered
    // picker state keeps its own hour and minute afterwards.
    val now = LocalTime.now()
    val state =
        rememberTimePickerState(
            initialHour = now.hour,
            initialMinute = now.minute,
            is24Hour = false,
        )
    // The picked time carries no seconds, so picking 2:05 PM yields 14:05:00. That value is what
    // both the future check and onConfirm receive.
    val chosen = LocalTime.of(state.hour, state.minute)
    val future = isFutureRetcon(chosen)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(chosen) },
                enabled = !future,
            ) { Text("Confirm") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text("Cancel") }
        },
        title = { Text("Completed $blockName at…") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (future) {
                    Text(
                        text = "You can't record a completion in the future. Pick a time earlier than now.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier =
                            Modifier
                                .padding(bottom = 8.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                TimePicker(state = state)
            }
        },
    )
}
