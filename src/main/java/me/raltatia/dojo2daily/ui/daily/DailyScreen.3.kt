package me.raltatia.dojo2daily.ui.daily

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.LocalDate
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.ui.components.ErrorCard
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges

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
    taskDueActions: TaskDueActions = TaskDueActions.noOp,
    showOverdue: Boolean = true,
    showDetail: Boolean = true,
    energyQuickTapBlockId: BlockId? = null,
    nowMinutes: Int? = null,
    onAddAppointment: (BlockDef) -> Unit = {},
    onSaveBlockEdit: (BlockId, BlockEditChanges) -> Unit = { _, _ -> },
    lateBlockIds: Set<BlockId> = emptySet(),
    overflowedBlockIds: Set<BlockId> = emptySet(),
    onSaveToTasks: (String, LocalDate, List<String>) -> Unit = { _, _, _ -> },
    saveToTasksToday: LocalDate? = null,
    scheduledTaskIds: Set<String> = emptySet(),
    completedTaskIds: Set<String> = emptySet(),
    sweepInFlight: Boolean = false,
    onBeginRitual: () -> Unit = {
        DojoLogger.default.warn("DailyScreen", "onBeginRitual with no host wiring")
    },
) {
    // Any state that carries cached data renders the full body, so a refresh or a failed refresh
    // never blanks a day already on screen. Only states with nothing cached fall back to a loading
    // or error card.
    when (state) {
        is DailyRitualState.Cached ->
            DailyBodyContent(
                data = state.data,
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
                // A Loading state with a cache shows the cached data rather than a spinner. All
                // three DailyBodyContent calls must pass the same arguments, so a parameter added
                // to one has to be added to the other two, or that setting will change depending
                // on which state is active.
                DailyBodyContent(
                    data = state.cached,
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
                // Empty below renders this same card, so an empty state looks like a wait with a
                // retry, not an error. Both calls pass viewedDate as the identity key, so each
                // date gets its own key.
                EscalatingLoadingCard(identityKey = viewedDate, onRetry = onRetry, modifier = modifier)
            }
        is DailyRitualState.Error ->
            if (state.cached != null) {
                // When an error arrives with cached data, the cached body is shown and
                // state.message is not shown anywhere.
                DailyBodyContent(
                    data = state.cached,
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
                // This card appears only when an error has no cached data to fall back on. It
                // receives the same onRetry as the loading card.
                ErrorCard(message = state.message, onRetry = onRetry, modifier = modifier)
            }
        is DailyRitualState.Empty ->
            EscalatingLoadingCard(identityKey = viewedDate, onRetry = onRetry, modifier = modifier)
    }
}
