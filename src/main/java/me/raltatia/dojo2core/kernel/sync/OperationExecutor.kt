package me.raltatia.dojo2core.kernel.sync

/**
 * Executes an operation with its payload and classifies the attempt as a [SyncDisposition].
 */
interface OperationExecutor<Op : Any, P, R> {
    /**
     * Callers branch on the returned disposition; only PermanentFailure carries the operation
     * back.
     */
    suspend fun execute(operation: Op, payload: P): SyncDisposition<Op, R>
}
