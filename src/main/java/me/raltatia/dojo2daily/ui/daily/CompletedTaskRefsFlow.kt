/*
 * Derives a flow of completed task-ref sets by collecting the upstream ritual states through a
 * CompletedTaskRefsCollector, one set per state.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.DailyRitualState

internal class CompletedTaskRefsFlow(
    private val upstream: Flow<DailyRitualState>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(CompletedTaskRefsCollector(collector))
    }
}
