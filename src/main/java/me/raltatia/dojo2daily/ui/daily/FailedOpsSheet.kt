/*
 * Shows a modal bottom sheet of sync failures and of a stalled queue head, and turns each button
 * press into a callback; it holds no state of its own. The caller passes in the failed operations
 * and the current sync status. Each row action reports back with that row's opId, and the other
 * actions are plain callbacks, so the list only changes when the caller supplies a new one.
 * Closing the sheet goes through onDismissSheet.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.SyncStatus

/**
 * The changes that could not be synced, each with its reason, Retry (when this build can still
 * send it) and Dismiss; Retry all; and, while the queue's head is stuck, a retry for it.
 */
@Composable
fun FailedOpsSheet(
    failedOps: List<FailedOperation>,
    onRetryOne: (String) -> Unit,
    onDismissOne: (String) -> Unit,
    onRetryAll: () -> Unit,
    onDismissSheet: () -> Unit,
    syncStatus: SyncStatus,
    onRetryStalled: () -> Unit,
) {
    // Tests find the sheet by the tag failed-ops-sheet and each row by failed-op-<opId>.
    ModalBottomSheet(onDismissRequest = onDismissSheet, modifier = Modifier.testTag("failed-ops-sheet")) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Changes not synced", style = MaterialTheme.typography.titleMedium)
            // The Stalled check smart-casts syncStatus, which lets the banner read label, retries
            // and blockedCount.
            if (syncStatus is SyncStatus.Stalled) {
                Text("Stuck: ${syncStatus.label} (${syncStatus.retries} attempts, ${syncStatus.blockedCount} waiting behind it)")
                Button(onClick = onRetryStalled) { Text("Retry now") }
            }
            // The "synced" text needs both an empty list and a status that is not stalled. A
            // stalled head with no failed operations shows only the stuck banner.
            if (failedOps.isEmpty() && syncStatus !is SyncStatus.Stalled) Text("Everything is synced.")
            failedOps.forEach { op ->
                Column(Modifier.testTag("failed-op-${op.opId}")) {
                    Text(op.label, style = MaterialTheme.typography.bodyLarge)
                    Text(op.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Retry appears only for resolvable operations, while Dismiss is offered
                        // on every row.
                        if (op.resolvable) OutlinedButton(onClick = { onRetryOne(op.opId) }) { Text("Retry") }
                        TextButton(onClick = { onDismissOne(op.opId) }) { Text("Dismiss") }
                    }
                }
            }
            // Retry all appears only with two or more failures. With exactly one, only that row's
            // own buttons are shown.
            if (failedOps.size > 1) Button(onClick = onRetryAll) { Text("Retry all") }
        }
    }
}
