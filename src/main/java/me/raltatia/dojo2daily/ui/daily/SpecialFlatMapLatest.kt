package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach

class SpecialFlatMapLatest(
    private val model: DailyViewModel,
) {
    suspend fun invoke(
        collector: FlowCollector<Any?>,
        day: Any?,
    ) {
        // A non-LocalDate day throws here, before the catch is attached, so no fallback state
        // applies.
        val date = day as LocalDate
        collector.emitAll(
            model.repository
                .observeDaily(date)
                .onEach { model.updateCachedPrep(it) }
                .catch { onObserveFailure(model, date, it) },
        )
    }
}
