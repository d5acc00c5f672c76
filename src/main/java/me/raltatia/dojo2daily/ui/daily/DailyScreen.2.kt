package me.raltatia.dojo2daily.ui.daily

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.raltatia.dojo2daily.data.effects.InMemoryLegendaryCooldownStore
import me.raltatia.dojo2daily.data.effects.LegendaryCooldownStore
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.ui.effects.EffectController

private fun CreationExtras.createDailyViewModel(repository: DailyRitualRepository, ritualApi: RitualApi?): DailyViewModel =
    DailyViewModel(repository, ritualApi = ritualApi)

private fun readDailyRitualState(state: State<DailyRitualState?>): DailyRitualState? = state.value

private fun readViewedDate(state: State<LocalDate?>): LocalDate? = state.value

private fun readServerToday(state: State<LocalDate?>): LocalDate? = state.value

private fun readIsSubmitting(state: State<Boolean>): Boolean = state.value

private fun readSyncStatus(state: State<SyncStatus>): SyncStatus = state.value

private fun readFailedOps(state: State<List<FailedOperation>>): List<FailedOperation> = state.value

private fun readFailedOpsVisible(state: State<Boolean>): Boolean = state.value

private fun readLateBlockIds(state: State<Set<BlockId>>): Set<BlockId> = state.value

private fun readOverflowedBlockIds(state: State<Set<BlockId>>): Set<BlockId> = state.value

private fun readScheduleEndMinutes(state: State<Int?>): Int? = state.value

private fun readScheduleStartDate(state: State<LocalDate?>): LocalDate? = state.value

private fun readNowMinutes(state: State<Int?>): Int? = state.value

private fun readScheduledTaskIds(state: State<Set<String>>): Set<String> = state.value

private fun readCompletedTaskIds(state: State<Set<String>>): Set<String> = state.value

private fun readSweepInFlight(state: State<Boolean>): Boolean = state.value

private fun readShowOverdue(state: State<Boolean>): Boolean = state.value

private fun readSaveToTasksToday(state: State<LocalDate?>): LocalDate? = state.value

private fun readShowDetail(state: State<Boolean>): Boolean = state.value

/**
 * Unwraps to the raw string, or null when no block is set.
 */
private fun readEnergyQuickTapBlockId(state: State<BlockId?>): String? = state.value?.value

private fun deleteWaypointAndNotify(scope: CoroutineScope,
    viewModel: DailyViewModel, snackbarHostState: SnackbarHostState, waypoint: Waypoint
) {
    // The display name is taken before deletion, while the waypoint label is still in hand.
    val name = waypoint.label.stripAtTime().stripNeededToken()
    // Deletion is skipped without a blockId, but the snackbar still shows.
    waypoint.blockId?.let { viewModel.deleteWaypoint(it) }
    // Launched because showing a snackbar suspends until it is dismissed.
    scope.launch { showWaypointDeletedSnackbar(snackbarHostState, name, waypoint, viewModel) }
}

private fun readRetconUndoTarget(state: State<RetconUndoTarget?>): RetconUndoTarget? = state.value

private fun readPendingRetcon(state: State<PendingRetcon?>): PendingRetcon? = state.value

@Composable
fun rememberEffectController(cooldownStore: LegendaryCooldownStore?): EffectController {
    // Remembered even when cooldownStore is given, so the remember calls stay the same across
    // recompositions.
    val fallbackStore = remember { InMemoryLegendaryCooldownStore() }
    val store = cooldownStore ?: fallbackStore
    // Keyed on store, so a new EffectController is built only when the store instance changes.
    return remember(store) { EffectController(store) }
}

/**
 * The length prefix keeps keys distinct when serverUrl contains "|": ("a|b", "c") gives "3:a|b|c"
 * while ("a", "b|c") gives "1:a|b|c". Null and empty inputs yield the same key.
 */
fun dailyViewModelKey(serverUrl: String?, apiKey: String?): String =
    "${serverUrl?.length ?: 0}:${serverUrl.orEmpty()}|${apiKey.orEmpty()}"
