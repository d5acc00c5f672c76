/*
 * Provides the cards that screens show for the not-configured, loading, error and empty states.
 * All of them except LoadingCard go through the private StateCard, which stacks an icon, title,
 * body and an action slot, centred inside a padded full-width Card. LoadingCard draws only a
 * centred spinner. Each card except EmptyStateCard adds its own test tag so UI tests can tell the
 * states apart.
 */
package me.raltatia.dojo2core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** The card shown while no server is configured; [onOpenSettings] adds a button to Settings. */
@Composable
fun NotConfiguredCard(
    modifier: Modifier = Modifier,
    onOpenSettings: (() -> Unit)? = null,
) {
    StateCard(
        icon = Icons.Outlined.Settings,
        title = "Not configured",
        body = "Set the server URL and API key in Settings.",
        modifier = modifier.testTag(StateCardTags.NOT_CONFIGURED),
    ) {
        // Without a callback the action slot stays empty, so the card shows no button.
        if (onOpenSettings != null) {
            Button(onClick = onOpenSettings, modifier = Modifier.testTag(StateCardTags.OPEN_SETTINGS)) {
                Text("Open Settings")
            }
        }
    }
}

@Composable
fun LoadingCard(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(32.dp).testTag(StateCardTags.LOADING),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
    }
}

/** A failed load: [message] under the error tier's title, with a Retry button. */
@Composable
fun ErrorCard(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The icon and title come from ErrorTier.ERROR, so a change to that tier changes every error
    // card. Only the body comes from the caller.
    val tier = ErrorTier.ERROR
    StateCard(
        icon = tier.icon,
        title = tier.defaultTitle,
        body = message,
        modifier = modifier.testTag(StateCardTags.ERROR),
    ) {
        Button(onClick = onRetry, modifier = Modifier.testTag(StateCardTags.ERROR_RETRY)) { Text("Retry") }
    }
}

@Composable
fun EmptyStateCard(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    // The action is empty and no test tag is added; callers can tag the card through modifier.
    StateCard(icon = icon, title = title, body = body, modifier = modifier) {}
}

@Composable
private fun StateCard(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier,
    action: @Composable () -> Unit,
) {
    // The caller's modifier is applied first, with fillMaxWidth and 16 dp of outer padding added
    // after it.
    Card(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null contentDescription leaves the icon out of accessibility reading; the title
            // text carries the meaning.
            Icon(icon, contentDescription = null)
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            action()
        }
    }
}
