package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector

import me.raltatia.dojo2daily.domain.logic.absoluteScheduleMinutes
import me.raltatia.dojo2daily.domain.model.DailyRitualState

/** Emits the latest absolute schedule minute among the cached waypoints, or null. */
class SpecialMaxCollector(
    private val downstream: FlowCollector<Int?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val state = value as DailyRitualState

        val cached = state.cachedOrNull()
        // Waypoints with no minutes are skipped. For example, 300 and 1500 give 1500. Null comes
        // from an empty cache or no values.
        val max = cached?.waypoints?.mapNotNull { absoluteScheduleMinutes(it.start, it.dayOffset) }?.maxOrNull()

        return downstream.emit(max)
    }
}
