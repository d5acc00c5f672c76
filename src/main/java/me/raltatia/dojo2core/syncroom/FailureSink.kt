package me.raltatia.dojo2core.syncroom

/**
 * Receives permanent failures of outbox operations.
 */
public fun interface FailureSink<in Op> {
    /** Called with a permanently failed operation. */
    public fun emit(failure: DrainFailure<Op>)
}
