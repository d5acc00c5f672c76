package me.raltatia.dojo2core.syncroom

import me.raltatia.dojo2core.kernel.sync.SyncDisposition

/**
 * A permanent failure of an outbox operation, reported to a [FailureSink].
 *
 * @property op      The failed outbox row.
 * @property failure The permanent failure reported for the operation.
 */
public data class DrainFailure<out Op>(
    val op: PendingOperationEntity,
    val failure: SyncDisposition.PermanentFailure<Op>,
)
