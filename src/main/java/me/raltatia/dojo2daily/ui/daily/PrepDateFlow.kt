/*
 * Exposes the upstream ritual states as a flow of prep dates by wrapping each downstream collector
 * in a PrepDateCollector.
 */
package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.DailyRitualState

internal class PrepDateFlow(
    private val upstream: Flow<DailyRitualState>,
) : Flow<LocalDate?> {
    override suspend fun collect(collector: FlowCollector<LocalDate?>) {
        upstream.collect(PrepDateCollector(collector))
    }
}
