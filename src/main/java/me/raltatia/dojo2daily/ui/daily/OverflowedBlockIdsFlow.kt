/*
 * Exposes overflowed block ids as a cold Flow: every collect starts a new upstream collection
 * through an OverflowedBlockIdsCollector, so each upstream state yields one set.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.DailyRitualState

class OverflowedBlockIdsFlow(
    private val upstream: Flow<DailyRitualState>,
) : Flow<Set<BlockId>> {
    override suspend fun collect(collector: FlowCollector<Set<BlockId>>) {
        upstream.collect(OverflowedBlockIdsCollector(collector))
    }
}
