/*
 * Forwards the cached ritual's date for each state, or null when no cached value exists.
 */
package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.DailyRitualState

internal class PrepDateCollector(private val collector: FlowCollector<LocalDate?>) : FlowCollector<DailyRitualState> {
    override suspend fun emit(value: DailyRitualState) {
        collector.emit(value.cachedOrNull()?.date)
    }
}
