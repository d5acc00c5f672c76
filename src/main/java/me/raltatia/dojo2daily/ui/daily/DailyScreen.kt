/*
 * Hosts the daily ritual screen: DailyRoute gets a DailyViewModel per key and repository, collects
 * its state flows, bundles its methods into action objects and passes everything to
 * DailyStateContent. DailyStateContent picks a plan body, an escalating loading card or an error
 * card, depending on the ritual state and whether cached plan data exists. DailyBodyContent then
 * stacks the date bar above a wizard, dashboard, empty-past or appointments body. Error,
 * task-undo, waypoint-removal and retcon-undo messages all go through one SnackbarHostState.
 * Midnight rollover, the retcon time dialogs, the sync dot and the failed-ops sheet are layered in
 * the same Box as the content.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.ui.components.ErrorCard
import me.raltatia.dojo2core.ui.components.LoadingCard
import me.raltatia.dojo2core.ui.components.NotConfiguredCard
import me.raltatia.dojo2daily.data.effects.InMemoryLegendaryCooldownStore
import me.raltatia.dojo2daily.data.effects.LegendaryCooldownStore
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.ui.effects.EffectController

private const val LOADING_ESCALATION_DEADLINE_MS = 30_000L
private const val LOADING_ESCALATION_MESSAGE = "Still waiting for today's plan. Check your connection, then retry."
private const val RETRY_GRACE_MS = 3_000L
/**
 * Log tag for the warnings raised when a fallback handler runs with no host wiring.
 */
private const val TAG = "DailyScreen"

/**
 * Entry point for the daily screen. Apart from the snackbar host, coroutine scope and effect
 * controller it remembers, all screen state comes from the ViewModel's flows. User input goes back
 * through ViewModel methods referenced in the action bundles.
 */
@Composable
fun DailyRoute(
    repository: DailyRitualRepository?,
    modifier: Modifier = Modifier,
    onOpenSettings: (() -> Unit)? = null,
    viewModelKey: String? = null,
    ritualApi: RitualApi? = null,
    cooldownStore: LegendaryCooldownStore? = null,
    rolloverClock: (() -> LocalDate)? = null,
    clockNow: () -> LocalTime = { LocalTime.now() },
) {
    // Without a repository there is nothing to load: show the setup card instead.
    if (repository == null) {
        // Returning before viewModel(...) means no DailyViewModel is created or kept while the
        // repository is null.
        NotConfiguredCard(modifier = modifier, onOpenSettings = onOpenSettings)
        return
    }

    // viewModelKey gives each key its own ViewModel instance, and each repository its own, so a
    // ViewModel that survives a recreated activity never keeps the repository closed with it.
    val vm: DailyViewModel = viewModel(
        key = "daily_${viewModelKey}_${System.identityHashCode(repository)}",
        initializer = { createDailyViewModel(repository, ritualApi) },
    )
    // Each collectAsState read recomposes DailyRoute whenever its flow emits, and the value is
    // passed down unchanged. A null viewModelKey still works: the template above renders it as
    // "null".
    val state by vm.state.collectAsState()
    val viewedDate by vm.currentDate.collectAsState()
    val serverToday by vm.serverToday.collectAsState()
    val isSubmitting by vm.isSubmitting.collectAsState()
    val syncStatus by vm.syncStatus.collectAsState()
    val failedOps by vm.failedOps.collectAsState()
    val failedOpsVisible by vm.failedOpsVisible.collectAsState()
    val lateBlockIds by vm.lateBlockIds.collectAsState()
    val overflowedBlockIds by vm.overflowedBlockIds.collectAsState()
    // The schedule end and start date feed only MidnightRollover below.
    val scheduleEndMinutes by vm.scheduleEndMinutes.collectAsState()
    val scheduleStartDate by vm.scheduleStartDate.collectAsState()
    val nowMinutes by vm.nowMinutes.collectAsState()
    // Wrap actions in remember(vm) so the action lambdas keep stable identities.
    val dashboardActions = remember(vm) { DashboardActions(vm::editIntention, vm::switchMode, vm::resetRitual, vm::reflowDay) }
    val taskDueActions = remember(vm) { TaskDueActions(vm::scheduleTaskDue, vm::dropTaskDue, vm::manualSweep) }
    val scheduledTaskIds by vm.scheduledTaskIds.collectAsState()
    val completedTaskIds by vm.completedTaskIds.collectAsState()
    val sweepInFlight by vm.sweepInFlight.collectAsState()
    val showOverdue by vm.showOverdue.collectAsState()
    val saveToTasksToday by vm.saveToTasksToday.collectAsState()
    val showDetail by vm.showDetail.collectAsState()
    val energyQuickTapBlockId by vm.energyQuickTapBlockId.collectAsState()
    // One host serves every snackbar on this screen. It is remembered without keys, so it outlives
    // a ViewModel swap but not a configuration change. Material3's showSnackbar shows one snackbar
    // at a time, and later calls wait for the current one.
    val snackbarHostState = remember { SnackbarHostState() }
    // Coroutines launched here, such as the waypoint undo snackbar, are cancelled when DailyRoute
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on vm: when a new key yields a new ViewModel, the old collection is cancelled and a
    // new one starts on the new ViewModel's flow.
    LaunchedEffect(vm) {
        vm.errorMessage.collect(DailyRouteSnackbarCollector(snackbarHostState))
    }
    LaunchedEffect(vm) {
        vm.taskUndo.collect(DailyRouteUndoCollector(snackbarHostState))
    }
    // Recreated only when the resolved cooldown store changes; see rememberEffectController.
    val effectController = rememberEffectController(cooldownStore)
    // The bundle is rebuilt only when vm, scope or effectController changes. onCompleteBlock calls
    // completeBlock before showEnergyQuickTap, so the energy prompt opens for the block that was
    // just completed.
    val actions = remember(vm, scope, effectController) {
        TimelineActions(
            onToggleDetail = vm::toggleDetail,
            onCompleteBlock = { id ->
                vm.completeBlock(id)
                vm.showEnergyQuickTap(id)
            },
            onUndoCompleteBlock = vm::undoCompleteBlock,
            onRetconBlock = vm::startBlockRetcon,
            onUndoRetconBlock = vm::undoRetconBlock,
            // Fallback only: the host is expected to override this with its own edit dialog.
            onEditBlock = { wp ->
                DojoLogger.default.warn(
                    TAG,
                    "onEditBlock fired with no host dialog override: ${wp.label}",
                )
            },
            onRescheduleTomorrow = vm::rescheduleTomorrow,
            onCycleBlockLoad = vm::cycleBlockLoad,
            onEditWaypoint = vm::editWaypoint,
            onDeleteWaypoint = { waypoint ->
                deleteWaypointAndNotify(scope, vm, snackbarHostState, waypoint)
            },
            onAddBlock = vm::addBlock,
            onEnergySelected = vm::submitEnergy,
            onDismissEnergy = vm::dismissEnergyQuickTap,
            // Habit callbacks.
            onCommitHabit = { id, text -> vm.commitHabit(id, text) },
            onCommitHabitWithDuration = { id, projection, durationMinutes ->
                vm.commitHabit(id, projection, durationMinutes)
            },
            onCompleteHabitInline = vm::completeHabitInline,
            onTickHabit = vm::tickHabit,
            onUncommitHabit = vm::uncommitHabit,
            // Habit retcon.
            onRetconHabit = vm::requestHabitRetcon,
            // Reward roll. effectController is one of the remember(...) keys, so a new
            // controller on recomposition is picked up instead of the stale one.
            onRollEffect = effectController::roll,
        )
    }
    // Show the retcon undo snackbar whenever the ViewModel stamps a block or habit retcon,
    // and clean it up once the undo target is cleared.
    val retconUndoTarget by vm.retconUndo.collectAsState()
    // Keyed on the target, so a new retcon cancels the previous run of this effect. Cancelling a
    // suspended showSnackbar also removes that snackbar from the host.
    LaunchedEffect(retconUndoTarget) {
        // Copied to a local because a delegated property cannot be smart-cast in the when below.
        val target = retconUndoTarget
        if (target != null) {
            // Dismiss the current snackbar only when the predicate allows preempting it.
            val current = snackbarHostState.currentSnackbarData
            // showSnackbar waits for any snackbar already showing. Without this dismiss, the undo
            // prompt could queue behind an unrelated message.
            if (shouldPreemptForRetconUndo(current?.visuals)) {
                current?.dismiss()
            }
            val label = when (target) {
                is RetconUndoTarget.Habit -> target.displayLabel
                is RetconUndoTarget.Block -> target.displayLabel
            }
            // Indefinite keeps the prompt up until the user taps Undo, it is dismissed, or the
            // effect is cancelled by a new target.
            val result = snackbarHostState.showSnackbar(
                message = "Retconned $label",
                actionLabel = "Undo",
                duration = SnackbarDuration.Indefinite,
            )
            // Only the Undo action reverts the retcon. A plain dismissal leaves it in place.
            if (result == SnackbarResult.ActionPerformed) {
                vm.undoRetcon()
            }
        } else {
            // Target cleared: dismiss a leftover snackbar only when the predicate allows it.
            val current = snackbarHostState.currentSnackbarData
            if (shouldDismissOnRetconUndoCleanup(current?.visuals)) {
                current?.dismiss()
            }
        }
    }

    // Non-null while a block or habit retcon is waiting for a time; it drives the picker dialog
    // inside the Box.
    val pendingRetcon by vm.pendingRetcon.collectAsState()

    // Midnight rollover; inert when rolloverClock is null.
    if (rolloverClock != null) {
        // The order inside onRollover matters. The viewed date moves to the new day first, so
        // refresh and onDayRolled both run with the new date already set.
        MidnightRollover(
            viewedDate = viewedDate,
            clock = rolloverClock,
            onRollover = { newToday ->
                // Jump straight to the new day instead of stepping relative to the old one.
                vm.navigateToDate(newToday)
                vm.refresh()
                vm.onDayRolled(newToday)
            },
            scheduleEndMinutes = scheduleEndMinutes,
            startDate = scheduleStartDate,
            clockNow = clockNow,
        )
    }
    // Later children in a Box draw on top, so the snackbar host, sync dot and failed-ops sheet sit
    // above the state content. The caller's modifier goes on the Box, and the content gets a plain
    // Modifier.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        DailyStateContent(
            state = state,
            onRetry = vm::refresh,
            modifier = Modifier,
            viewedDate = viewedDate,
            serverToday = serverToday,
            onNavigateDate = vm::navigateToDate,
            onNavigateToday = vm::navigateToToday,
            onSubmitRitual = vm::submitRitual,
            isSubmitting = isSubmitting,
            dashboardActions = dashboardActions,
            timelineActions = actions,
            taskDueActions = taskDueActions,
            showOverdue = showOverdue,
            showDetail = showDetail,
            energyQuickTapBlockId = energyQuickTapBlockId,
            nowMinutes = nowMinutes,
            onAddAppointment = vm::addAppointment,
            onSaveBlockEdit = vm::editBlock,
            lateBlockIds = lateBlockIds,
            overflowedBlockIds = overflowedBlockIds,
            onSaveToTasks = vm::saveToTasks,
            saveToTasksToday = saveToTasksToday,
            scheduledTaskIds = scheduledTaskIds,
            completedTaskIds = completedTaskIds,
            sweepInFlight = sweepInFlight,
            onBeginRitual = vm::ambientSweep,
        )
        // Ask for the retcon time while a block or habit retcon is pending.
        when (val retcon = pendingRetcon) {
            is PendingRetcon.Block -> BlockRetconTimePickerDialog(
                blockName = retcon.label ?: "this block",
                onConfirm = vm::confirmBlockRetcon,
                onDismiss = vm::dismissPendingRetcon,
                isFutureRetcon = vm::isFutureRetcon,
            )
            is PendingRetcon.Habit -> BlockRetconTimePickerDialog(
                blockName = retcon.label ?: "this habit",
                onConfirm = vm::confirmHabitRetcon,
                onDismiss = vm::dismissPendingRetcon,
                isFutureRetcon = vm::isFutureRetcon,
            )
            null -> Unit
        }

        // Snackbars are anchored to the bottom of the screen.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        // Sync status indicator, anchored bottom-end.
        SyncDot(
            status = syncStatus,
            onOpenDetails = { vm.showFailedOps() },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
        // Failed-ops sheet, shown while failedOpsVisible is set.
        if (failedOpsVisible) {
            FailedOpsSheet(
                failedOps = failedOps,
                onRetryOne = vm::retryOp,
                onDismissOne = vm::dismissOp,
                onRetryAll = vm::retryAll,
                onDismissSheet = vm::hideFailedOps,
                syncStatus = syncStatus,
                onRetryStalled = vm::retryStalled,
            )
        }
    }
}


/**
 * Written as an extension on CreationExtras so it fits the viewModel initializer lambda, whose
 * receiver is CreationExtras. The extras themselves are not read.
 */
internal fun CreationExtras.createDailyViewModel(repository: DailyRitualRepository, ritualApi: RitualApi?): DailyViewModel =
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

private fun readEnergyQuickTapBlockId(state: State<BlockId?>): String? = state.value?.value

/**
 * Builds the display name from the label with the at-time and needed tokens stripped, before
 * asking the ViewModel to delete. The delete call is made only when the waypoint has a blockId.
 * The removal undo snackbar is then launched in the route's composition scope, so it is cancelled
 * if the route goes away.
 */
private fun deleteWaypointAndNotify(scope: CoroutineScope,
    viewModel: DailyViewModel, snackbarHostState: SnackbarHostState, waypoint: Waypoint
) {
    val name = stripNeededToken(stripAtTime(waypoint.label))
    waypoint.blockId?.let { viewModel.deleteWaypoint(it) }
    scope.launch { showRemovedWaypointUndo(snackbarHostState, name, waypoint, viewModel) }
}

private fun readRetconUndoTarget(state: State<RetconUndoTarget?>): RetconUndoTarget? = state.value

private fun readPendingRetcon(state: State<PendingRetcon?>): PendingRetcon? = state.value

/**
 * Resolves a cooldown store and an EffectController for it. The in-memory fallback is remembered
 * once, so a null cooldownStore reuses the same fallback across recompositions and the controller
 * survives. Passing a new store instance on each call recreates the controller, which in turn
 * rebuilds DailyRoute's TimelineActions.
 */
@Composable
fun rememberEffectController(cooldownStore: LegendaryCooldownStore?): EffectController {
    val fallbackStore = remember { InMemoryLegendaryCooldownStore() }
    val store = cooldownStore ?: fallbackStore
    return remember(store) { EffectController(store) }
}

/**
 * Builds the ViewModel key from the server url and API key, with null mapped to empty. The url
 * length prefix keeps different pairs distinct even when a value contains the separator. For
 * example, ("a|b", "c") gives "3:a|b|c", while ("a", "b|c") gives "1:a|b|c". Any change to either
 * value yields a new key, and so a new ViewModel in DailyRoute.
 */
fun dailyViewModelKey(serverUrl: String?, apiKey: String?): String =
    "${serverUrl?.length ?: 0}:${serverUrl.orEmpty()}|${apiKey.orEmpty()}"

// Picks the body to show for the current ritual state and passes the screen's
// callbacks and settings down to it.
@Composable
fun DailyStateContent(
    state: DailyRitualState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    viewedDate: LocalDate = LocalDate.now(),
    serverToday: LocalDate? = null,
    onNavigateDate: (LocalDate) -> Unit,
    onNavigateToday: () -> Unit,
    onSubmitRitual: (RitualSubmission) -> Unit,
    isSubmitting: Boolean = false,
    dashboardActions: DashboardActions,
    timelineActions: TimelineActions,
    taskDueActions: TaskDueActions = TaskDueActions.NoOp,
    showOverdue: Boolean = true,
    showDetail: Boolean = true,
    energyQuickTapBlockId: BlockId? = null,
    nowMinutes: Int? = null,
    onAddAppointment: (BlockDef) -> Unit = {},
    onSaveBlockEdit: (BlockId, BlockEditChanges) -> Unit = { _, _ -> },
    lateBlockIds: Set<BlockId> = emptySet(),
    overflowedBlockIds: Set<BlockId> = emptySet(),
    onSaveToTasks: (String, LocalDate, List<String>?) -> Unit = { _, _, _ -> },
    saveToTasksToday: LocalDate? = null,
    scheduledTaskIds: Set<String> = emptySet(),
    completedTaskIds: Set<String> = emptySet(),
    sweepInFlight: Boolean = false,
    onBeginRitual: () -> Unit = {
        DojoLogger.default.warn(TAG, "onBeginRitual with no host wiring")
    },
) {
    // The when covers every DailyRitualState case. Loading and Error fall back to the plan body
    // whenever cached data exists, so a refresh or a failure over an existing plan keeps that plan
    // on screen. On that path the error message is not shown here.
    when (state) {
        is DailyRitualState.Cached ->
            DailyBodyContent(
                prep = state.data,
                viewedDate = viewedDate,
                serverToday = serverToday,
                onNavigateDate = onNavigateDate,
                onNavigateToday = onNavigateToday,
                onSubmitRitual = onSubmitRitual,
                isSubmitting = isSubmitting,
                dashboardActions = dashboardActions,
                timelineActions = timelineActions,
                taskDueActions = taskDueActions,
                showOverdue = showOverdue,
                showDetail = showDetail,
                energyQuickTapBlockId = energyQuickTapBlockId,
                nowMinutes = nowMinutes,
                onAddAppointment = onAddAppointment,
                onSaveBlockEdit = onSaveBlockEdit,
                lateBlockIds = lateBlockIds,
                overflowedBlockIds = overflowedBlockIds,
                onSaveToTasks = onSaveToTasks,
                saveToTasksToday = saveToTasksToday,
                scheduledTaskIds = scheduledTaskIds,
                completedTaskIds = completedTaskIds,
                sweepInFlight = sweepInFlight,
                onBeginRitual = onBeginRitual,
                modifier = modifier,
            )
        is DailyRitualState.Loading ->
            if (state.cached != null) {
                // Same body as the Cached case, fed from the cached plan while loading continues.
                DailyBodyContent(
                    prep = state.cached,
                    viewedDate = viewedDate,
                    serverToday = serverToday,
                    onNavigateDate = onNavigateDate,
                    onNavigateToday = onNavigateToday,
                    onSubmitRitual = onSubmitRitual,
                    isSubmitting = isSubmitting,
                    dashboardActions = dashboardActions,
                    timelineActions = timelineActions,
                    taskDueActions = taskDueActions,
                    showOverdue = showOverdue,
                    showDetail = showDetail,
                    energyQuickTapBlockId = energyQuickTapBlockId,
                    nowMinutes = nowMinutes,
                    onAddAppointment = onAddAppointment,
                    onSaveBlockEdit = onSaveBlockEdit,
                    lateBlockIds = lateBlockIds,
                    overflowedBlockIds = overflowedBlockIds,
                    onSaveToTasks = onSaveToTasks,
                    saveToTasksToday = saveToTasksToday,
                    scheduledTaskIds = scheduledTaskIds,
                    completedTaskIds = completedTaskIds,
                    sweepInFlight = sweepInFlight,
                    onBeginRitual = onBeginRitual,
                    modifier = modifier,
                )
            } else {
                // Keyed on viewedDate, so moving to another date restarts the escalation wait.
                // Empty below uses the same card.
                EscalatingLoadingCard(identityKey = viewedDate, onRetry = onRetry, modifier = modifier)
            }
        is DailyRitualState.Error ->
            if (state.cached != null) {
                DailyBodyContent(
                    prep = state.cached,
                    viewedDate = viewedDate,
                    serverToday = serverToday,
                    onNavigateDate = onNavigateDate,
                    onNavigateToday = onNavigateToday,
                    onSubmitRitual = onSubmitRitual,
                    isSubmitting = isSubmitting,
                    dashboardActions = dashboardActions,
                    timelineActions = timelineActions,
                    taskDueActions = taskDueActions,
                    showOverdue = showOverdue,
                    showDetail = showDetail,
                    energyQuickTapBlockId = energyQuickTapBlockId,
                    nowMinutes = nowMinutes,
                    onAddAppointment = onAddAppointment,
                    onSaveBlockEdit = onSaveBlockEdit,
                    lateBlockIds = lateBlockIds,
                    overflowedBlockIds = overflowedBlockIds,
                    onSaveToTasks = onSaveToTasks,
                    saveToTasksToday = saveToTasksToday,
                    scheduledTaskIds = scheduledTaskIds,
                    completedTaskIds = completedTaskIds,
                    sweepInFlight = sweepInFlight,
                    onBeginRitual = onBeginRitual,
                    modifier = modifier,
                )
            } else {
                // Reached only when no cached data exists. Retry calls the same onRetry as the
                // loading card.
                ErrorCard(message = state.message, onRetry = onRetry, modifier = modifier)
            }
        is DailyRitualState.Empty ->
            EscalatingLoadingCard(identityKey = viewedDate, onRetry = onRetry, modifier = modifier)
    }
}

// Lays out the daily body for the current route: a wizard, a dashboard,
// an empty past day or the appointments view, each below the date navigation bar.
@Composable
private fun DailyBodyContent(
    prep: DailyPrep?,
    viewedDate: LocalDate,
    serverToday: LocalDate?,
    onNavigateDate: (LocalDate) -> Unit,
    onNavigateToday: () -> Unit,
    onSubmitRitual: (RitualSubmission) -> Unit,
    isSubmitting: Boolean,
    dashboardActions: DashboardActions,
    timelineActions: TimelineActions,
    taskDueActions: TaskDueActions,
    showOverdue: Boolean,
    showDetail: Boolean,
    energyQuickTapBlockId: BlockId?,
    onAddAppointment: (BlockDef) -> Unit,
    onSaveBlockEdit: (BlockId, BlockEditChanges) -> Unit,
    lateBlockIds: Set<BlockId>,
    overflowedBlockIds: Set<BlockId>,
    onSaveToTasks: (String, LocalDate, List<String>?) -> Unit,
    saveToTasksToday: LocalDate?,
    scheduledTaskIds: Set<String>,
    completedTaskIds: Set<String>,
    sweepInFlight: Boolean,
    onBeginRitual: () -> Unit,
    modifier: Modifier = Modifier,
    nowMinutes: Int? = null,
) {
    // The route decides which body shape is shown for the viewed date.
    val body = dailyBodyRoute(prep, viewedDate, serverToday)
    // dailyBodyRoute picks the body from the prep and the viewed and server dates. Every branch
    // puts DateNavBar above the body, and weight(1f) gives the body the rest of the column's
    // height.
    when (body) {
        DailyBody.Wizard -> Column(modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            DateNavBar(viewedDate, serverToday, onNavigateDate, onNavigateToday)
            // prep!! throws if dailyBodyRoute picks Wizard while prep is null. The other branches
            // read their data from the route result instead of the prep parameter. Only this body
            // gets onSubmitRitual and onBeginRitual.
            PreRitualBody(
                prep = prep!!,
                actions = timelineActions,
                onAddAppointment = onAddAppointment,
                onSubmitRitual = onSubmitRitual,
                isSubmitting = isSubmitting,
                onSaveBlockEdit = onSaveBlockEdit,
                taskDueActions = taskDueActions,
                onSaveToTasks = onSaveToTasks,
                saveToTasksToday = saveToTasksToday,
                scheduledTaskIds = scheduledTaskIds,
                completedTaskIds = completedTaskIds,
                sweepInFlight = sweepInFlight,
                onBeginRitual = onBeginRitual,
                modifier = Modifier.weight(1f),
            )
        }

        is DailyBody.Dashboard -> Column(modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            DateNavBar(viewedDate, serverToday, onNavigateDate, onNavigateToday)
            // Only the dashboard receives dashboardActions, nowMinutes, the detail toggle and the
            // energy quick-tap id.
            DashboardBody(
                prep = body.prep,
                viewedDate = viewedDate,
                serverToday = serverToday,
                dashboardActions = dashboardActions,
                timelineActions = timelineActions,
                taskDueActions = taskDueActions,
                showOverdue = showOverdue,
                showDetail = showDetail,
                energyQuickTapBlockId = energyQuickTapBlockId,
                onSaveBlockEdit = onSaveBlockEdit,
                lateBlockIds = lateBlockIds,
                overflowedBlockIds = overflowedBlockIds,
                nowMinutes = nowMinutes,
                onSaveToTasks = onSaveToTasks,
                saveToTasksToday = saveToTasksToday,
                scheduledTaskIds = scheduledTaskIds,
                completedTaskIds = completedTaskIds,
                sweepInFlight = sweepInFlight,
                modifier = Modifier.weight(1f),
            )
        }

        is DailyBody.EmptyPast -> Column(modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            DateNavBar(viewedDate, serverToday, onNavigateDate, onNavigateToday)
            // The empty-past body gets only the date from the route result; no actions are passed
            // to it.
            EmptyPastBody(body.date, Modifier.weight(1f))
        }

        is DailyBody.Appointments -> Column(modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            DateNavBar(viewedDate, serverToday, onNavigateDate, onNavigateToday)
            // The appointments body gets timeline and task actions and the overdue flag, but no
            // submit, dashboard or begin-ritual callbacks.
            AppointmentsBody(
                prep = body.prep,
                actions = timelineActions,
                onAddAppointment = onAddAppointment,
                onSaveBlockEdit = onSaveBlockEdit,
                taskDueActions = taskDueActions,
                showOverdue = showOverdue,
                onSaveToTasks = onSaveToTasks,
                saveToTasksToday = saveToTasksToday,
                scheduledTaskIds = scheduledTaskIds,
                completedTaskIds = completedTaskIds,
                sweepInFlight = sweepInFlight,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Shows a loader first and, after a wait, a retry prompt.
@Composable
private fun EscalatingLoadingCard(
    identityKey: Any?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on identityKey, so a new key resets the card to the plain loader. For example,
    // switching date 20 s into the wait drops the flag and starts a fresh 30 s wait.
    var escalated by remember(identityKey) { mutableStateOf(false) }
    LaunchedEffect(identityKey) {
        // After 30 s the retry prompt replaces the loader. Once set, the flag stays set for this
        // key, and Retry does not clear it.
        delay(30_000)
        escalated = true
    }
    if (!escalated) {
        LoadingCard(modifier)
        return
    }
    // Remembered only once the card has escalated. A new identityKey resets it too.
    var retrying by remember(identityKey) { mutableStateOf(false) }
    // Re-enable the retry button after a short debounce.
    LaunchedEffect(retrying) {
        // LaunchedEffect(retrying) restarts on each change. A change to true starts a 3 s
        // countdown that re-enables the button; the run that follows on false does nothing.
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
        // The polite live region lets accessibility services announce the message when it appears,
        // without interrupting speech already in progress.
        Text(
            "Still waiting for today's plan. Check your connection, then retry.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        Spacer(Modifier.height(16.dp))
        // onRetry runs first, then the button is disabled until the countdown ends, so taps in
        // between are ignored. heightIn(min = 48.dp) keeps a minimum touch height.
        Button(
            onClick = { onRetry(); retrying = true },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "Retry loading today's plan" },
            enabled = !retrying,
        ) { Text("Retry") }
    }
}

// State helpers used by the escalating loading card: reading and writing its
// escalated and retrying flags, and the retry click handler.

private var MutableState<Boolean>.isEscalated: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isRetrying: Boolean
    get() = value
    set(value) {
        this.value = value
    }

// Ignores further clicks while a retry is already in progress.
private fun MutableState<Boolean>.onRetryClicked(onRetry: () -> Unit) {
    if (!isRetrying) {
        isRetrying = true
        onRetry()
    }
}
