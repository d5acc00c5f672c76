/*
 * Reduces each daily ritual state to the latest absolute start minute among its cached waypoints,
 * and serves as the collector that ScheduleEndMinutesFlow uses.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector

import me.raltatia.dojo2daily.domain.logic.absoluteScheduleMinutes
import me.raltatia.dojo2daily.domain.model.DailyRitualState

/** Emits the latest absolute schedule minute among the cached waypoints, or null. */
class ScheduleEndMinutesCollector(
    private val downstream: FlowCollector<Int?>,
) : FlowCollector<DailyRitualState> {
    override suspend fun emit(value: DailyRitualState) {
        val cached = value.cachedOrNull()
        // Waypoints whose absoluteScheduleMinutes is null are skipped, and maxOrNull gives null
        // when nothing is left, just as a missing cache does.
        val max = cached?.waypoints?.mapNotNull { absoluteScheduleMinutes(it.start, it.dayOffset) }?.maxOrNull()

        downstream.emit(max)
    }
}
