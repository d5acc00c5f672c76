package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.raltatia.dojo2core.ui.components.LoadingCard

// Shows a loader first and, after a wait, a retry prompt.
@Composable
private fun EscalatingLoadingCard(
    identityKey: Any?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed by identityKey, so a new key shows the loader again and restarts the 30-second wait.
    var escalated by remember(identityKey) { mutableStateOf(false) }
    // Cancelled if the card leaves composition, so the prompt appears only after 30 uninterrupted
    // seconds.
    LaunchedEffect(identityKey) {
        delay(30_000)
        escalated = true
    }
    if (!escalated) {
        LoadingCard(modifier)
        return
    }
    // A retry leaves the prompt shown; only a new identityKey brings back the loader.
    var retrying by remember(identityKey) { mutableStateOf(false) }
    // Re-enable the retry button after a short debounce.
    LaunchedEffect(retrying) {
        // Setting retrying back to false relaunches this effect, which then does nothing.
        if (retrying) {
            delay(3_000)
            retrying = false
        }
    }
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The polite live region announces this text when the prompt replaces the loader.
        Text(
            "Still waiting for today's plan. Check your connection, then retry.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { onRetry(); retrying = true },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "Retry loading today's plan" },
            enabled = !retrying,
        ) { Text("Retry") }
    }
}
