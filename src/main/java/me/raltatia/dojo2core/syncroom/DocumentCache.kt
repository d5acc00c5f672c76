package me.raltatia.dojo2core.syncroom

import kotlinx.coroutines.flow.Flow

/**
 * Local cache for documents of one type, keyed by [K].
 *
 * The cache stores serialized documents; converting them to and from the typed document
 * is left to a [DocumentCodec].
 */
public interface DocumentCache<in K : Any> {

    /** Observes the cached document for [key]; emits whenever it is written, `null` when absent. */
    public fun observe(key: K): Flow<CachedDocument?>

    /** Returns the cached document for [key], or `null` when nothing was cached yet. */
    public suspend fun get(key: K): CachedDocument?

    /** Stores the [serialized] document for [key], marking it fetched at [fetchedAt]. */
    public suspend fun put(key: K, serialized: String, fetchedAt: Long)

    /** Removes the document for [key]. */
    public suspend fun delete(key: K)
}
