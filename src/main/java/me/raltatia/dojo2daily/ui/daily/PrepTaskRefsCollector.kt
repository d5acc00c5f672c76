/*
 * Emits, for each ritual state, the distinct task refs of all cached waypoints regardless of
 * completion, or an empty set when nothing is cached.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.DailyRitualState

internal class PrepTaskRefsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<DailyRitualState> {
    override suspend fun emit(value: DailyRitualState) {
        collector.emit(
            value.cachedOrNull()
                ?.waypoints
                ?.mapNotNull { it.taskRef }
                ?.toSet()
                ?: emptySet(),
        )
    }
}
