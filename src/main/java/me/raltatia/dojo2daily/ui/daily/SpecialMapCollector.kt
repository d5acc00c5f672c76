package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.logic.isPastMidnight
import me.raltatia.dojo2daily.domain.model.DailyRitualState

/** Emits the block ids of the cached waypoints that lie past midnight. */
class SpecialMapCollector(
    private val downstream: FlowCollector<Set<BlockId>>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val state = value as DailyRitualState

        val cached = state.cachedOrNull()
        // Waypoints without a block id are dropped, and repeated ids collapse into the set.
        val blocks =
            cached
                ?.waypoints
                ?.filter { isPastMidnight(it) }
                ?.mapNotNull { it.blockId }
                ?.toSet()

        // With nothing cached, downstream still gets an emission: an empty set, never null.
        return downstream.emit(blocks.orEmpty())
    }
}
