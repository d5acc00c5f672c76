/*
 * Adapts the ritual state flow into prep task-ref sets, with each collect call collecting upstream
 * through a PrepTaskRefsCollector.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.DailyRitualState

internal class PrepTaskRefsFlow(
    private val upstream: Flow<DailyRitualState>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(PrepTaskRefsCollector(collector))
    }
}
