package me.raltatia.dojo2daily.ui.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges

// Lays out the daily body for the current route: a wizard, a dashboard,
// an empty past day or the appointments view, each below the date navigation bar.
@Composable
private fun DailyBodyContent(
    prep: DailyPrep?,
    viewedDate: LocalDate,
    serverToday: LocalDate,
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
    onSaveToTasks: (String, LocalDate, List<String>) -> Unit,
    saveToTasksToday: LocalDate,
    scheduledTaskIds: Set<String>,
    completedTaskIds: Set<String>,
    sweepInFlight: Boolean,
    onBeginRitual: () -> Unit,
    modifier: Modifier = Modifier,
    nowMinutes: Int? = null,
) {
    // The route decides which body shape is shown for the viewed date.
    val body = dailyBodyRoute(prep, viewedDate, serverToday)
    // `body` is a local val, so each `is` branch can smart-cast it and read the prep or date that
    // the route carried.
    when (body) {
        // Wizard carries no data, so this branch hands PreRitualBody the outer prep, which may be
        // null.
        DailyBody.Wizard -> Column(modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // The caller's modifier sizes the Column, and the nav bar keeps its natural height at
            // the top.
            DateNavBar(viewedDate, serverToday, onNavigateDate, onNavigateToday)
            // weight(1f) exists only inside the Column's scope. It gives the body all the height
            // left once the nav bar is measured, and every branch repeats this layout.
            PreRitualBody(
                prep = prep,
                timelineActions = timelineActions,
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
            // Only the dashboard receives nowMinutes and the late and overflowed block sets. A
            // null nowMinutes is passed through unchanged.
            DashboardBody(
                prep = body.prep,
                viewedDate = viewedDate,
                today = serverToday,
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
            // The date comes from the route result rather than from viewedDate.
            EmptyPastBody(body.date, Modifier.weight(1f))
        }

        is DailyBody.Appointments -> Column(modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            DateNavBar(viewedDate, serverToday, onNavigateDate, onNavigateToday)
            // The appointments view gets showOverdue but not showDetail or the energy quick-tap
            // block.
            AppointmentsBody(
                prep = body.prep,
                timelineActions = timelineActions,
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
