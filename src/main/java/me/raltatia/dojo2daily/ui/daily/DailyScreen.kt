package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import java.time.LocalTime
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.ui.components.NotConfiguredCard
import me.raltatia.dojo2daily.data.effects.LegendaryCooldownStore
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

private const val LOADING_ESCALATION_DEADLINE_MS = 30_000L
private const val LOADING_ESCALATION_MESSAGE = "Still waiting for today's plan. Check your connection, then retry."
private const val RETRY_GRACE_MS = 3_000L
private const val TAG = "DailyScreen"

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
        // The early return also skips ViewModel creation, so no ViewModel exists until a
        // repository is supplied.
        NotConfiguredCard(modifier = modifier, onOpenSettings = onOpenSettings)
        return
    }

    // viewModelKey gives each key its own ViewModel instance.
    val vm: DailyViewModel = viewModel(
        key = "daily_$viewModelKey",
        initializer = { createDailyViewModel(repository, ritualApi, this) },
    )
    // collectAsState on a StateFlow starts from its current value, so the first frame already has
    // real data.
    val state by vm.state.collectAsState()
    val viewedDate by vm.currentDate.collectAsState()
    val serverToday by vm.serverToday.collectAsState()
    val isSubmitting by vm.isSubmitting.collectAsState()
    val syncStatus by vm.syncStatus.collectAsState()
    val failedOps by vm.failedOps.collectAsState()
    val failedOpsVisible by vm.failedOpsVisible.collectAsState()
    val lateBlockIds by vm.lateBlockIds.collectAsState()
    val overflowedBlockIds by vm.overflowedBlockIds.collectAsState()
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
    // One host for errors, task undo, block undo and retcon undo. Only one snackbar is visible at
    // a time, and the rest wait their turn.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Runs once per ViewModel. showSnackbar suspends, so each error waits for the one before it to
    // leave the screen.
    LaunchedEffect(vm) {
        vm.errorMessage.collect(ErrorMessageCollector(snackbarHostState))
    }
    LaunchedEffect(vm) {
        vm.taskUndo.collect(TaskUndoCollector(snackbarHostState))
    }
    val effectController = rememberEffectController(cooldownStore)
    // Rebuilt only when vm, scope or effectController changes. Other recompositions keep the same
    // TimelineActions instance.
    val actions = remember(vm, scope, effectController) {
        TimelineActions(
            onToggleDetail = vm::toggleDetail,
            onCompleteBlock = { id ->
                vm.completeBlock(id)
                vm.showEnergyQuickTap(id)
            },
            onUndoCompleteBlock = vm::undoCompleteBlock,
            onStartBlockRetcon = vm::startBlockRetcon,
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
            onShowUndoSnackbar = { id ->
                launchUndoSnackbar(
                    scope = scope,
                    vm = vm,
                    snackbarHostState = snackbarHostState,
                    id = id,
                )
            },
            onAddBlock = vm::addBlock,
            onSubmitEnergy = vm::submitEnergy,
            onDismissEnergyQuickTap = vm::dismissEnergyQuickTap,
            // Habit callbacks.
            onAddHabit = { id, text -> vm.commitHabit(id, text) },
            onCommitHabit = { id, projection, durationMinutes ->
                vm.commitHabit(id, projection, durationMinutes)
            },
            onCompleteHabitInline = vm::completeHabitInline,
            onTickHabit = vm::tickHabit,
            onUncommitHabit = vm::uncommitHabit,
            // Habit retcon.
            onRequestHabitRetcon = vm::requestHabitRetcon,
            // Reward roll. effectController is one of the remember(...) keys, so a new
            // controller on recomposition is picked up instead of the stale one.
            onCompleteTask = effectController::roll,
        )
    }
    // Show the retcon undo snackbar whenever the ViewModel stamps a block or habit retcon,
    // and clean it up once the undo target is cleared.
    val retconUndoTarget by vm.retconUndo.collectAsState()
    // Keyed on the target, so a new target cancels the previous run. Cancelling a suspended
    // showSnackbar removes its snackbar, so an older retcon prompt never outlives its target.
    LaunchedEffect(retconUndoTarget) {
        // Copied into a local because a delegated property cannot be smart-cast in the when below.
        val target = retconUndoTarget
        if (target != null) {
            // Dismiss the current snackbar only when the predicate allows preempting it.
            val current = snackbarHostState.currentSnackbarData
            // showSnackbar waits for the current snackbar to leave. Without this dismissal, an
            // Indefinite snackbar already on screen would hold the retcon prompt back.
            if (shouldPreemptForRetconUndo(current?.visuals)) {
                current?.dismiss()
            }
            val label = when (target) {
                is RetconUndoTarget.Habit -> target.displayLabel
                is RetconUndoTarget.Block -> target.displayLabel
            }
            // Suspends until Undo is tapped, the snackbar is dismissed, or this effect is
            // cancelled. Indefinite means it never times out on its own.
            val result = snackbarHostState.showSnackbar(
                message = "Retconned $label",
                actionLabel = "Undo",
                duration = SnackbarDuration.Indefinite,
            )
            // Only the Undo action reverts. Any other dismissal, including being preempted, keeps
            // the retcon.
            if (result == SnackbarResult.ActionPerformed) {
                vm.undoRetcon()
            }
        } else {
            // Target cleared: dismiss a leftover snackbar only when the predicate allows it.
            val current = snackbarHostState.currentSnackbarData
            // The predicate decides whether the visible snackbar belongs to the cleared retcon.
            // Unrelated snackbars are left alone.
            if (shouldDismissOnRetconUndoCleanup(current?.visuals)) {
                current?.dismiss()
            }
        }
    }

    val pendingRetcon by vm.pendingRetcon.collectAsState()

    // Midnight rollover; inert when rolloverClock is null.
    if (rolloverClock != null) {
        // Inside onRolled, the viewed date moves to newToday before refresh and onDayRolled run.
        MidnightRollover(
            viewedDate = viewedDate,
            rolloverClock = rolloverClock,
            onRolled = { newToday ->
                // Jump straight to the new day instead of stepping relative to the old one.
                vm.navigateToDate(newToday)
                vm.refresh()
                vm.onDayRolled(newToday)
            },
            scheduleEndMinutes = scheduleEndMinutes,
            scheduleStartDate = scheduleStartDate,
            now = clockNow,
        )
    }
    // Later children draw on top of earlier ones: the content, then the retcon dialog, snackbars,
    // the sync dot and the failed-ops sheet.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        DailyStateContent(
            state = state,
            onRetry = vm::refresh,
            modifier = Modifier,
            viewedDate = viewedDate,
            serverToday = serverToday,
            onNavigate = vm::navigateToDate,
            onJumpToToday = vm::navigateToToday,
            onSubmit = vm::submitRitual,
            isSubmitting = isSubmitting,
            dashboardActions = dashboardActions,
            timelineActions = actions,
            taskDueActions = taskDueActions,
            showOverdue = showOverdue,
            showDetail = showDetail,
            energyQuickTapBlockId = energyQuickTapBlockId,
            nowMinutes = nowMinutes,
            onAddAppointment = vm::addAppointment,
            onEditBlock = vm::editBlock,
            lateBlockIds = lateBlockIds,
            overflowedBlockIds = overflowedBlockIds,
            onSaveToTasks = vm::saveToTasks,
            saveToTasksToday = saveToTasksToday,
            scheduledTaskIds = scheduledTaskIds,
            completedTaskIds = completedTaskIds,
            sweepInFlight = sweepInFlight,
            onAmbientSweep = vm::ambientSweep,
        )
        // Ask for the retcon time while a block or habit retcon is pending.
        when (val retcon = pendingRetcon) {
            is PendingRetcon.Block -> BlockRetconTimePickerDialog(
                label = retcon.label ?: "this block",
                onConfirm = vm::confirmBlockRetcon,
                onCancel = vm::dismissPendingRetcon,
                isFutureRetcon = vm::isFutureRetcon,
            )
            is PendingRetcon.Habit -> BlockRetconTimePickerDialog(
                label = retcon.label ?: "this habit",
                onConfirm = vm::confirmHabitRetcon,
                onCancel = vm::dismissPendingRetcon,
                isFutureRetcon = vm::isFutureRetcon,
            )
            // Nothing is shown while no retcon is pending.
            null -> Unit
        }

        // Snackbars are anchored to the bottom of the screen.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        // Sync status indicator, anchored bottom-end.
        SyncDot(
            status = syncStatus,
            onTapFailedOps = { vm.showFailedOps() },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
        // Failed-ops sheet, shown while failedOpsVisible is set.
        if (failedOpsVisible) {
            // Leaves the composition as soon as failedOpsVisible turns false. hideFailedOps is the
            // only way it closes from inside.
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
