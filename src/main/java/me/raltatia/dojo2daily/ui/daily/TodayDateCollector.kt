package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

internal class TodayDateCollector(
    private val collector: FlowCollector<LocalDate>,
    private val model: DailyViewModel,
) : FlowCollector<LocalDate?> {
    override suspend fun emit(value: LocalDate?) {
        // Fall back to the clock's current day when no prep date is cached.
        val date = value ?: model.clockToday()
        // The clock is read at each null emission, so later nulls can yield a later day.
        collector.emit(date)
    }
}
