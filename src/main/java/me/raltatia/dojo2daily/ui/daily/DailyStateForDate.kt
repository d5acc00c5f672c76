/*
 * Streams one date's ritual state from the view model's repository into a collector. Each state is
 * first cached through updateCachedPrep and then emitted. Errors from the repository flow or from
 * the caching step are handed to onObserveFailure.
 */
package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach

import me.raltatia.dojo2daily.domain.model.DailyRitualState

class DailyStateForDate(
    private val model: DailyViewModel,
) {
    suspend fun invoke(
        collector: FlowCollector<DailyRitualState>,
        date: LocalDate,
    ) {
        collector.emitAll(
            model.repository
                .observeDaily(date)
                .onEach { model.updateCachedPrep(it) }
                .catch { onObserveFailure(model, date, it) },
        )
    }
}
