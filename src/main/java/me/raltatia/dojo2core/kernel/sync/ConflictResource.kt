package me.raltatia.dojo2core.kernel.sync

/**
 * A resource that can be read and conditionally written with an [ETag].
 *
 * [save] reports its result as a typed [SaveOutcome] rather than throwing.
 */
interface ConflictResource<T> {
    suspend fun fetch(): Pair<T, ETag>?
    /**
     * Send the etag from the latest fetch; a stale one yields Conflict.
     */
    suspend fun save(value: T, etag: ETag): SaveOutcome
}
