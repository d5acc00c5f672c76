/*
 * Turns each daily ritual state into a set of block ids and passes it on, one emission per
 * upstream state, as the collector that OverflowedBlockIdsFlow wraps around its caller.
 */
package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.logic.isPastMidnight
import me.raltatia.dojo2daily.domain.model.DailyRitualState

/** Emits the block ids of the cached waypoints that lie past midnight. */
class OverflowedBlockIdsCollector(
    private val downstream: FlowCollector<Set<BlockId>>,
) : FlowCollector<DailyRitualState> {
    override suspend fun emit(value: DailyRitualState) {
        val cached = value.cachedOrNull()
        // Waypoints with a null block id are dropped and repeated ids merge, so the set can be
        // smaller than the number of past-midnight waypoints.
        val blocks =
            cached
                ?.waypoints
                ?.filter { isPastMidnight(it) }
                ?.mapNotNull { it.blockId }
                ?.toSet()

        // Without a cached state the chain yields null, so an empty set is emitted instead of
        // skipping the emission.
        downstream.emit(blocks.orEmpty())
    }
}
