package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

import me.raltatia.dojo2daily.domain.model.DailyRitualState

/**
 * Emit a generic [DailyRitualState.Error] carrying the last cached prep when the observeDaily
 * stream throws. Details stay in the log, not in user-visible copy.
 */
internal suspend fun FlowCollector<DailyRitualState>.onObserveFailure(
    viewModel: DailyViewModel,
    date: LocalDate,
    throwable: Throwable
) {
    // Cancellation must propagate so that a stopped collector is not reported as a load failure.
    if (throwable is CancellationException) throw throwable
    viewModel.logger.error("DailyViewModel", "observeDaily stream failed for $date", throwable)
    // The error carries the last prep so the screen can keep showing it.
    emit(DailyRitualState.Error(OBSERVE_FAILURE_MESSAGE, cached = viewModel.lastCached))
}
