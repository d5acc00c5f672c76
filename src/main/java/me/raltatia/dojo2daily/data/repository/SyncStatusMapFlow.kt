package me.raltatia.dojo2daily.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2core.syncroom.PendingOperationEntity

/**
 * [Flow] that pairs every status value emitted by [source] with the queue-head operation [head].
 */
class SyncStatusMapFlow(
  private val source: Flow<Int>,
  private val head: PendingOperationEntity,
) : Flow<Pair<PendingOperationEntity, Int>> {
  /**
   * Each collect subscribes to source anew, while head stays fixed from construction, so every
   * pair carries the same operation.
   */
  override suspend fun collect(collector: FlowCollector<Pair<PendingOperationEntity, Int>>) {
    source.collect(SyncStatusMapCollector(collector, head))
  }
}
