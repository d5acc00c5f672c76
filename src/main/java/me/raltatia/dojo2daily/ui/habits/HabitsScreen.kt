/*
 * Shows the habits of the Daily ritual from a DailyRitualRepository, or a not-configured card when
 * there is none. The route creates or reuses a keyed HabitsViewModel, and the screen collects its
 * list state and its error-message flow. Three saveable flags hold the habit being edited, whether
 * a new habit is being created, and whether track-only groups are expanded; together they drive
 * the back handler, the FAB and the edit sheet. Loaded definitions are grouped and drawn as
 * headers and rows in one lazy column. Loading, unloadable and empty states each get their own
 * card, and sheet actions call view model methods directly.
 */
package me.raltatia.dojo2daily.ui.habits

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import me.raltatia.dojo2core.ui.components.EmptyStateCard
import me.raltatia.dojo2core.ui.components.ErrorCard
import me.raltatia.dojo2core.ui.components.LoadingCard
import me.raltatia.dojo2core.ui.components.NotConfiguredCard
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

/**
 * Habits screen within the Daily ritual: a grouped list of the template-defined habits. Tapping
 * a row opens the edit sheet for it, and the `+` FAB opens the sheet for a new habit.
 */
@Composable
public fun HabitsRoute(
    repository: DailyRitualRepository?,
    modifier: Modifier = Modifier,
    viewModelKey: String? = null,
) {
    // A null repository returns before any view model is requested, so in this case no
    // HabitsViewModel is ever created.
    if (repository == null) {
        NotConfiguredCard(
            modifier = modifier,
        )
        return
    }

    // The key is "habits_" plus viewModelKey, so each distinct key gets its own view model in the
    // same owner; a null key yields "habits_null", shared by every caller that passes null.
    val viewModel: HabitsViewModel =
        viewModel(
            key = "habits_$viewModelKey",
        ) {
            // The factory runs only when no view model exists yet under this key; passing a
            // different repository later does not reach an existing one.
            HabitsViewModel(repository = repository)
        }
    HabitsScreen(viewModel = viewModel, modifier = modifier)
}

@Composable
internal fun HabitsScreen(
    viewModel: HabitsViewModel,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.listState.collectAsState()
    // Holds the habit's name rather than the definition, so the sheet's target is looked up again
    // in the current list on every recomposition.
    var editingTarget by rememberSaveable { mutableStateOf<String?>(null) }
    var creating by rememberSaveable { mutableStateOf(false) }
    var trackExpanded by rememberSaveable { mutableStateOf(false) }

    // Back closes an open edit sheet.
    val sheetOpen = editingTarget != null || creating
    // Enabled only while a sheet is open, so otherwise back falls through to an outer handler;
    // clearing both flags closes either kind of sheet.
    BackHandler(enabled = sheetOpen) {
        editingTarget = null
        creating = false
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so collection restarts if it changes; showSnackbar suspends until
    // dismissal, so queued messages appear one after another.
    LaunchedEffect(viewModel) {
        viewModel.errorMessage.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    val loaded = state as? HabitsListState.Loaded
    // Matched by exact name; if no loaded definition has that name, or the state is not Loaded,
    // the sheet is given editing as null while editingTarget stays set.
    val editingDef = loaded?.definitions?.firstOrNull { definition -> definition.name == editingTarget }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Row taps are ignored while a sheet is open, so only one sheet is open at a time.
        HabitsStateContent(
            state = state,
            trackExpanded = trackExpanded,
            onToggleTrackExpanded = { trackExpanded = !trackExpanded },
            onRowTap = { def -> if (!sheetOpen) editingTarget = def.name },
            onRetry = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        )

        // The `+` FAB opens the add sheet.
        if (loaded != null) {
            // Present only in the Loaded state, including when it is empty, and it obeys the same
            // open-sheet guard as the rows.
            FloatingActionButton(
                onClick = { if (!sheetOpen) creating = true },
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp)
                        .testTag(HabitsTags.FAB)
                        .semantics { contentDescription = "Add habit" },
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "Add habit",
                )
            }
        }

        // Declared after the list and FAB, so the snackbar draws above them in the Box.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )

        // The sheet is the Box's last child and draws over the list, FAB and snackbar.
        if (sheetOpen) {
            // Falls back to an empty list when the state is not Loaded, which leaves no affinity
            // suggestions.
            val definitions = loaded?.definitions ?: emptyList()
            // Suggested affinities are trimmed, blanks dropped, deduplicated case-sensitively and
            // sorted ignoring case; for example " Body", "body ", null and "Mind" give Body, body,
            // Mind, with the stable sort keeping Body before body.
            HabitEditSheet(
                editing = editingDef,
                existingNamesLowercase =
                    state.existingNamesLowercase(),
                availableAffinities =
                    definitions
                        .mapNotNull { definition -> definition.affinity?.trim()?.takeIf { !it.isBlank() } }
                        .distinct()
                        .sortedBy { it.lowercase(Locale.ROOT) },
                onSave = viewModel::saveEdit,
                onCreate = viewModel::createHabit,
                onRestore = viewModel::restore,
                onRetire = viewModel::retire,
                onDismiss = {
                    editingTarget = null
                    creating = false
                },
            )
        }
    }
}

@Composable
internal fun HabitsStateContent(
    state: HabitsListState,
    trackExpanded: Boolean,
    onToggleTrackExpanded: () -> Unit,
    onRowTap: (HabitDefinition) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each list state maps to exactly one card or the list, filling the same modifier.
    when (state) {
        HabitsListState.Loading ->
            LoadingCard(modifier = modifier)

        HabitsListState.Unloadable ->
            ErrorCard(
                message = UNLOADABLE_MESSAGE,
                onRetry = onRetry,
                modifier = modifier,
            )

        is HabitsListState.Loaded -> {
            // An empty but loaded list shows the empty card, and the FAB stays available for
            // adding the first habit.
            if (state.definitions.isEmpty()) {
                EmptyStateCard(
                    icon = Icons.Outlined.Repeat,
                    title = "No habits",
                    body =
                        "No habit definitions found in the template. Add one with +, " +
                            "or edit it in Obsidian.",
                    modifier = modifier.testTag(HabitsTags.EMPTY),
                )
            } else {
                // Grouping is recomputed from the definitions on every recomposition of this
                // branch.
                HabitsList(
                    groups = groupHabitDefinitions(state.definitions),
                    trackExpanded = trackExpanded,
                    onToggleTrackExpanded = onToggleTrackExpanded,
                    onRowTap = onRowTap,
                    modifier = modifier,
                )
            }
        }
    }
}

@Composable
private fun HabitsList(
    groups: List<HabitGroup>,
    trackExpanded: Boolean,
    onToggleTrackExpanded: () -> Unit,
    onRowTap: (HabitDefinition) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag(HabitsTags.LIST),
    ) {
        // Every group appends its header and rows as items of this one column, in the order
        // groupHabitDefinitions returns.
        groups.forEach { group ->
            habitGroupSection(group, trackExpanded, onToggleTrackExpanded, onRowTap)
        }
    }
}

/**
 * Adds items to the lazy list instead of emitting UI directly. A group is collapsed only when it
 * is track-only and the shared flag is off; every other group is always expanded, so with
 * trackExpanded false a track-only group shows just its header.
 */
private fun LazyListScope.habitGroupSection(
    group: HabitGroup,
    trackExpanded: Boolean,
    onToggleTrackExpanded: () -> Unit,
    onRowTap: (HabitDefinition) -> Unit,
) {
    // Track-only groups stay collapsed until the user expands them.
    val expanded = !(group.isTrackOnly && !trackExpanded)

    // LazyColumn needs unique item keys, so two groups with the same label or two rows with the
    // same name would clash.
    item(key = "habit-group-header-${group.label}") {
        // Only track-only headers get the toggle, and it flips one shared flag, so all track-only
        // groups expand or collapse together.
        HabitGroupHeader(
            group = group,
            expanded = expanded,
            onToggle = onToggleTrackExpanded.takeIf { group.isTrackOnly },
        )
    }

    // A collapsed group adds no row items, only its header.
    if (expanded) {
        items(
            group.definitions,
            key = { "habit-row-${it.name}" },
        ) { def ->
            HabitRow(
                definition = def,
                onClick = { onRowTap(def) },
            )
        }
    }
}

@Composable
private fun HabitGroupHeader(
    group: HabitGroup,
    expanded: Boolean,
    /** Non-null only for the track-only group; makes the whole header the toggle. */
    onToggle: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The click is applied before the padding, so the whole padded header, at least 48dp tall, is
    // the tap target.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .let { base ->
                    if (onToggle != null) base.clickable(onClick = onToggle) else base
                }.testTag(HabitsTags.groupHeader(group.label)) // one stable tag for tests
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = group.label,
            style = MaterialTheme.typography.labelLarge,
        )

        // The arrow appears only on headers that toggle, pointing down when expanded and right
        // when collapsed.
        if (onToggle != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                // The one affordance that reveals the collapsed track-only group (discoverability).
                text = if (expanded) "▾" else "▸",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
private fun HabitRow(
    definition: HabitDefinition,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // As with the header, clickable comes before padding, so the full row is tappable and at least
    // 48dp tall.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClick = onClick)
                .testTag(HabitsTags.row(definition.name))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take the leftover width, which pushes the affinity chip
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = definition.name,
                style = MaterialTheme.typography.titleSmall,
            )
            // Summary line under the habit name.
            val summary = habitRowSummary(definition)
            // Drawn in the muted variant colour below the name; its text comes from
            // habitRowSummary.
            Text(
                text = summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The affinity chip, shown only where the definition declares one.
        val affinity = definition.affinity?.trim()?.takeIf { !it.isBlank() }
        // Null or blank affinities show no chip, the same trimming rule used for the sheet's
        // suggestions.
        if (affinity != null) {
            Spacer(Modifier.width(8.dp))
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Text(
                    text = affinity,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Shown by the error card in the Unloadable state, next to its retry action.
 */
private const val UNLOADABLE_MESSAGE: String = "Could not load habit definitions"
