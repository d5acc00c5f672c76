/*
 * Turns nullable prep dates into concrete dates, with TodayDateCollector filling nulls from the
 * view model's clock, one output per upstream value.
 */
package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TodayDateFlow(
    private val upstream: Flow<LocalDate?>,
    private val model: DailyViewModel,
) : Flow<LocalDate> {
    override suspend fun collect(collector: FlowCollector<LocalDate>) {
        upstream.collect(TodayDateCollector(collector, model))
    }
}
