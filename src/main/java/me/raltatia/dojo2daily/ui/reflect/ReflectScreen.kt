/*
 * Runs the evening reflection tab. ReflectRoute gets a ReflectViewModel, collects its uiState and
 * draft, and shows a status card for each state. It shows ReflectForm while the prep is loaded or
 * after a connection error. Every form edit goes to vm.updateDraft as a whole new ReflectDraft.
 * Save turns the draft into a request with toRequest and passes it to vm.submit. A task counts as
 * done when draft.completed lists it, or when the server marked it completed and the draft holds
 * no reason for it. The form and toRequest both apply this same rule.
 */
package me.raltatia.dojo2daily.ui.reflect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import me.raltatia.dojo2core.ui.components.ErrorCard
import me.raltatia.dojo2core.ui.components.LoadingCard
import me.raltatia.dojo2core.ui.components.NotConfiguredCard
import me.raltatia.dojo2daily.data.reflect.ReflectDraft
import me.raltatia.dojo2daily.data.reflect.ReflectDraftStore
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.IncompleteTaskEntryDto
import me.raltatia.dojo2daily.data.remote.dto.ReflectCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.ReflectPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.TaskEntryDto

/**
 * Chip order, and the strings stored in the draft and sent as the request's energy.
 */
private val ENERGY_LEVELS = listOf("red", "yellow", "green")

/** The Reflect tab: with a server, the evening reflection of today; without one, the setup card. */
@Composable
fun ReflectRoute(
    api: RitualApi?,
    draftStore: ReflectDraftStore?,
    modifier: Modifier = Modifier,
    onOpenSettings: (() -> Unit)? = null,
    viewModelKey: String? = null,
) {
    // With no api, no view model is created and only the settings card is shown.
    if (api == null) {
        NotConfiguredCard(modifier = modifier, onOpenSettings = onOpenSettings)
        return
    }
    // The view model key includes viewModelKey, so each distinct key gets its own view model. A
    // null key gives "reflect_null".
    val vm: ReflectViewModel = viewModel(key = "reflect_$viewModelKey") { ReflectViewModel(api, draftStore) }
    val state by vm.uiState.collectAsState()
    // The draft may be null. The form then starts from an empty ReflectDraft for the prep's date.
    val draft by vm.draft.collectAsState()
    // The prep stays on screen while a submit runs or fails, so the form is kept.
    var prep by remember { mutableStateOf<ReflectPrepResponse?>(null) }
    (state as? ReflectUiState.Loaded)?.let { prep = it.data }

    // The column scrolls, so a long task list with reason fields stays reachable.
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (val s = state) {
            // NotConfigured cannot mean a missing api here, because that case returned early, so
            // it is shown as loading.
            ReflectUiState.Loading, ReflectUiState.NotConfigured -> LoadingCard()
            ReflectUiState.Submitting -> CircularProgressIndicator(Modifier.testTag(ReflectTags.SUBMITTING))
            is ReflectUiState.Submitted -> Text(
                "Reflection saved" + (s.writtenPath?.let { " to $it" } ?: ""),
                Modifier.testTag(ReflectTags.SAVED),
            )
            is ReflectUiState.Error -> {
                // Only errors that are not connection issues and have a positive delay reload
                // automatically. For example, 5 s waits 5000 ms and then calls vm.load(). The
                // effect is keyed on s, so each new error restarts the wait, and leaving the Error
                // state cancels it.
                if (!s.isConnectionIssue && s.retryDelaySeconds > 0) {
                    LaunchedEffect(s) {
                        delay(s.retryDelaySeconds * 1_000L)
                        vm.load()
                    }
                }
                // Uses the same condition as the automatic reload above, so the note appears only
                // when a reload is actually scheduled.
                val retryNote = if (!s.isConnectionIssue && s.retryDelaySeconds > 0) " Retrying in ${s.retryDelaySeconds} s." else ""
                // On a connection issue with a stored submit, Retry submits again. It rebuilds the
                // request from the current draft when both prep and draft exist, and otherwise
                // sends the stored request. Any other case reloads the prep.
                ErrorCard(
                    message = listOfNotNull(s.message, s.detail).joinToString("\n") + retryNote,
                    onRetry = {
                        // A refused submit is sent again as the form is now, as Save does.
                        val refused = vm.lastSubmitRequest?.takeIf { s.isConnectionIssue }
                        if (refused == null) vm.load() else vm.submit(prep?.let { p -> draft?.toRequest(p) } ?: refused)
                    },
                )
            }
            is ReflectUiState.Loaded -> Unit
        }
        val shown = prep
        // The form stays visible after a connection error so the entries can still be edited and
        // sent again. Loading, submitting, saved and other errors hide it.
        val showForm = state is ReflectUiState.Loaded || (state as? ReflectUiState.Error)?.isConnectionIssue == true
        if (shown != null && showForm) {
            // An existing reflection only adds a heading. The form is still shown and can be saved
            // again.
            if (shown.reflectionExists) Text(ALREADY_REFLECTED_TODAY, style = MaterialTheme.typography.titleMedium)
            // Edits go to vm.updateDraft, and Save goes straight to vm.submit.
            ReflectForm(shown, draft ?: ReflectDraft(date = shown.date), vm::updateDraft) { vm.submit(it) }
        }
    }
}

/**
 * The form holds no state: it draws from the prep and draft it receives and reports each change as
 * a new draft.
 */
@Composable
private fun ReflectForm(
    prep: ReflectPrepResponse,
    draft: ReflectDraft,
    onChange: (ReflectDraft) -> Unit,
    onSave: (ReflectCompleteRequest) -> Unit,
) {
    Column(Modifier.fillMaxWidth().testTag(ReflectTags.FORM), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Today's tasks", style = MaterialTheme.typography.titleMedium)
        // Example: the server marks a task completed and the user unchecks it. The task then goes
        // into reasons with "", so it counts as not done and its reason field appears. Checking it
        // again removes that entry and adds the task to completed.
        prep.todaysTasks.forEach { task ->
            val done = task.task in draft.completed || (task.completed && task.task !in draft.reasons)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = done,
                    onCheckedChange = { checked ->
                        onChange(
                            if (checked) draft.copy(completed = draft.completed + task.task, reasons = draft.reasons - task.task)
                            else draft.copy(completed = draft.completed - task.task, reasons = draft.reasons + (task.task to "")),
                        )
                    },
                )
                Text(task.task)
            }
            // A reason field is shown only for tasks that are not done, and it starts empty.
            if (!done) {
                OutlinedTextField(
                    value = draft.reasons[task.task].orEmpty(),
                    onValueChange = { onChange(draft.copy(reasons = draft.reasons + (task.task to it))) },
                    label = { Text("Why not: ${task.task}") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Text("Energy", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picking a chip replaces the energy. Nothing here clears it once it is set.
            ENERGY_LEVELS.forEach { level ->
                FilterChip(selected = draft.energy == level, onClick = { onChange(draft.copy(energy = level)) }, label = { Text(level) })
            }
        }
        // Wins, themes and intent are kept as typed. toRequest splits and trims them.
        OutlinedTextField(draft.wins, { onChange(draft.copy(wins = it)) }, Modifier.fillMaxWidth(), label = { Text("Wins (one per line)") })
        OutlinedTextField(draft.themes, { onChange(draft.copy(themes = it)) }, Modifier.fillMaxWidth(), label = { Text("Themes (comma-separated)") })
        OutlinedTextField(draft.tomorrowIntent, { onChange(draft.copy(tomorrowIntent = it)) }, Modifier.fillMaxWidth(), label = { Text("Tomorrow's intent") })
        // Save needs a chosen energy, which is what lets toRequest read energy with !!.
        Button(
            onClick = { onSave(draft.toRequest(prep)) },
            enabled = draft.energy != null,
            modifier = Modifier.testTag(ReflectTags.SAVE),
        ) { Text("Save") }
    }
}

/** The form as the server reads it: each of today's tasks done, or not done with its reason. */
internal fun ReflectDraft.toRequest(prep: ReflectPrepResponse): ReflectCompleteRequest {
    // Splits today's tasks with the same done rule the form uses. A task that is not done and has
    // no reason is sent with an empty reason.
    val (done, open) = prep.todaysTasks.partition { it.task in completed || (it.completed && it.task !in reasons) }
    // Wins split on line breaks, and themes split on commas and line breaks. For example, "a,
    // b\nc" gives [a, b, c]. Blank pieces are dropped, and a blank intent becomes null.
    return ReflectCompleteRequest(
        completed = done.map { TaskEntryDto(it.task) },
        incomplete = open.map { IncompleteTaskEntryDto(it.task, reason = reasons[it.task].orEmpty().trim()) },
        energy = energy!!,
        wins = wins.lines().map { it.trim() }.filter { it.isNotEmpty() },
        themes = themes.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() },
        tomorrowIntent = tomorrowIntent.trim().ifEmpty { null },
    )
}
