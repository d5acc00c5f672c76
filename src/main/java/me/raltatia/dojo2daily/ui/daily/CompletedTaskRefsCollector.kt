/*
 * Maps each ritual state to the distinct task refs of its completed waypoints and emits that set
 * downstream.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.DailyRitualState

internal class CompletedTaskRefsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<DailyRitualState> {
    override suspend fun emit(value: DailyRitualState) {
        // No cached state gives an empty set, and waypoints without a task ref are dropped.
        collector.emit(
            value.cachedOrNull()
                ?.waypoints
                ?.filter { it.completed == true }
                ?.mapNotNull { it.taskRef }
                ?.toSet()
                ?: emptySet(),
        )
    }
}
