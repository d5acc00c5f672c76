package me.raltatia.dojo2core.syncroom

import kotlinx.coroutines.flow.Flow

/**
 * Read access to the pending-operation outbox, keyed by [K].
 */
public interface OutboxQuery<in K : Any> {
    /** The number of pending operations for [key]. */
    public suspend fun pendingCountForKey(key: K): Int

    /** Live count of all pending operations, across every document. */
    public fun observePendingCount(): Flow<Int>
}
