/*
 * Cold Flow of schedule end minutes: every collect subscribes upstream anew through a
 * ScheduleEndMinutesCollector, which emits once per state, nulls included.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.raltatia.dojo2daily.domain.model.DailyRitualState

class ScheduleEndMinutesFlow(
    private val upstream: Flow<DailyRitualState>,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(ScheduleEndMinutesCollector(collector))
    }
}
