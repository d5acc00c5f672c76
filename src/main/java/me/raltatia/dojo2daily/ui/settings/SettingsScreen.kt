/*
 * Renders a scrolling settings form driven entirely by the view model's uiState, with one piece of
 * local state for showing or hiding the API key. Each edit or tap is sent straight back to a view
 * model method, and the new state flows back down through collectAsState to redraw the form. The
 * motion row applies its choice at once through setMotionLevel and reports errors separately from
 * the Save button, which covers the rest of the form. Save status sets the button's label and
 * enabled flag and picks the feedback message shown below it.
 */
package me.raltatia.dojo2daily.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.ui.theme.orOsDefault

/**
 * onDebugLog defaults to an empty lambda, so the Debug log button does nothing unless the caller
 * supplies a handler.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onDebugLog: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen whenever uiState emits, so every value shown comes from
    // the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the reveal choice across configuration changes such as rotation;
    // starting false means the key is masked when the screen first appears.
    var revealApiKey by rememberSaveable { mutableStateOf(false) }

    // verticalScroll is applied before padding, so the 16dp padding scrolls with the content
    // instead of staying fixed at the edges.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The field is controlled: it shows uiState.serverUrl, so typed text appears only after
        // the view model updates that state.
        OutlinedTextField(
            value = uiState.serverUrl,
            onValueChange = viewModel::onServerUrlChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server URL") },
            placeholder = { Text("https://server.example") },
            supportingText = { Text("Base URL of the server") },
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))
        // Same controlled pattern as the URL field; the masking is only visual, and
        // onApiKeyChanged still receives the plain text.
        OutlinedTextField(
            value = uiState.apiKey,
            onValueChange = viewModel::onApiKeyChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("API key") },
            trailingIcon = {
                IconButton(onClick = { revealApiKey = !revealApiKey }) {
                    // The icon and its description name the action a tap will take: while the key
                    // is revealed it shows VisibilityOff, labelled "Hide API key".
                    Icon(
                        imageVector = if (revealApiKey) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (revealApiKey) "Hide API key" else "Show API key",
                    )
                }
            },
            supportingText = { Text("Your server API key") },
            visualTransformation = if (revealApiKey) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
        )

        Spacer(Modifier.height(24.dp))
        // Heading semantics let screen readers jump to this section.
        Text(
            text = "Sanctuary Motion",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(8.dp))
        val context = LocalContext.current
        // Keyed on both motionLevel and context, so the value is recomputed only when one of them
        // changes; this resolved level, not the raw stored one, decides which segment is shown as
        // selected.
        val level =
            remember(uiState.motionLevel, context) { uiState.motionLevel.orOsDefault(context) }
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Passing index and entries.size lets itemShape round only the outer ends; with three
            // entries, for example, index 0 is the left end and index 2 the right end. Tapping
            // applies the level at once through setMotionLevel, without waiting for Save.
            MotionLevel.entries.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = level == option,
                    onClick = { viewModel.setMotionLevel(option) },
                    shape = SegmentedButtonDefaults.itemShape(index, MotionLevel.entries.size),
                ) { Text(option.label) }
            }
        }

        // Drawn only when motionSaveError is non-null; the polite live region announces it without
        // interrupting other speech.
        uiState.motionSaveError?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = err,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        Spacer(Modifier.height(24.dp))
        // The button is disabled while saving, so repeated taps cannot start overlapping saves.
        Button(
            onClick = viewModel::save,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag(SettingsTags.SAVE),
            enabled = uiState.saveStatus !is SaveStatus.Saving,
        ) {
            Text(if (uiState.saveStatus is SaveStatus.Saving) "Saving..." else "Save")
        }

        // Only Saved and Failed add a message; every other status leaves the space below the
        // button empty.
        when (val status = uiState.saveStatus) {
            is SaveStatus.Saved -> {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Settings saved",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }

            is SaveStatus.Failed -> {
                Spacer(Modifier.height(8.dp))
                // The failure text is shown exactly as the status message supplies it.
                Text(
                    text = status.message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }

            else -> Unit
        }

        Spacer(Modifier.height(24.dp))
        // The test tag lets UI tests find this button without relying on its label.
        OutlinedButton(
            onClick = onDebugLog,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag(SettingsTags.DEBUG_LOG),
        ) {
            Text("Debug log")
        }

        Spacer(Modifier.height(24.dp))
        SelectionContainer {
        }
    }
}
