package me.raltatia.dojo2daily.data.repository

import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2core.syncroom.PendingOperationEntity

/** [FlowCollector] for [SyncStatusMapFlow] — forwards each status value paired with [head]. */
class SyncStatusMapCollector(
  private val downstream: FlowCollector<Pair<PendingOperationEntity, Int>>,
  private val head: PendingOperationEntity,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // One pair per value, in source order; repeated status values are passed on, not dropped.
    downstream.emit(head to value)
  }
}
