package me.raltatia.dojo2core.sync

import me.raltatia.dojo2core.kernel.log.DojoLogger
import java.io.File

/**
 * A generic file-backed outbox of durable upload entries, for producers that must survive being
 * offline. Point its [outboxDir] at one producer.
 *
 * An entry is keyed by its **id** ([OutboxMeta.id]), which names both of its files and keys every
 * operation:
 *  - the opaque **payload** file (`<id>.payload`) — whatever bytes the caller encoded; the outbox
 *    never looks inside it. [listEntries] hands it back as a [java.io.File] for the caller to read;
 *  - the **meta** file (`<id>.meta`) — the producer's [OutboxMeta] serialised via its supplied
 *    [OutboxMetaCodec].
 *
 * How entries are kept consistent:
 *  - [save] writes the payload and meta under `<id>.payload.tmp` / `<id>.meta.tmp` and renames
 *    them into place, meta last, so [listEntries] never picks up a half-written `.meta`.
 *  - [listEntries] only returns entries whose payload file still exists — a `.meta` orphaned by
 *    a partial delete is skipped.
 *  - Entries are never time-expired. They leave only via an explicit [delete].
 *
 * Not thread-safe: there is no file locking, so callers serialise access.
 *
 * @param M      the producer's own meta type.
 * @param outboxDir the directory the entries live in; created up front.
 * @param metaCodec serialises/deserialises the meta sidecar — the persisted format the
 *               drainer must read back across process restarts.
 */
class Outbox<M : OutboxMeta>(
    private val outboxDir: File,
    private val metaCodec: OutboxMetaCodec<M>,
    private val logger: DojoLogger = DojoLogger.default,
) {
    init {
        // mkdirs() also returns false when the directory appeared between the two checks, so
        // exists() is asked again before logging. A failure is only logged, not thrown; a later
        // save() then fails on the first write.
        if (!outboxDir.exists() && !outboxDir.mkdirs() && !outboxDir.exists()) {
            logger.error(TAG, "Failed to create outbox dir ${outboxDir.absolutePath}", null)
        }
    }

    /**
     * Writes one entry — the opaque [payload] plus the producer's [meta] describing it — under the
     * meta's id, and returns that id. The payload is stored verbatim, never inspected.
     *
     * Two phases, meta last: each file is written to an id-scoped `.tmp` name first and then
     * renamed into place, so only a fully-written entry ever carries the `.meta` name that
     * [listEntries] keys off.
     */
    fun save(payload: ByteArray, meta: M): String {
        val id = meta.id
        // The temp names end in `.tmp`, so `<id>.meta.tmp` never matches the `.meta` filter in
        // [listEntries]. Leftover temp files are never listed.
        val tmpPayload = File(outboxDir, "$id$PAYLOAD_SUFFIX$TMP_SUFFIX")
        val tmpMeta = File(outboxDir, "$id$META_SUFFIX$TMP_SUFFIX")
        // If either write throws, the exception reaches the caller before any rename. No `.meta`
        // for this id becomes visible.
        tmpPayload.writeBytes(payload)
        tmpMeta.writeText(metaCodec.encode(meta))
        // Payload first, meta last: the entry only becomes visible to [listEntries] (which keys
        // off `.meta`) once its payload is already in place.
        tmpPayload.renameTo(File(outboxDir, "$id$PAYLOAD_SUFFIX"))
        tmpMeta.renameTo(File(outboxDir, "$id$META_SUFFIX"))
        logger.debug(TAG, "Outbox saved entry $id (${payload.size} bytes)")
        // The returned id is meta.id unchanged: the same key [delete] expects.
        return id
    }

    /**
     * Every well-formed entry currently on disk, oldest first. A `.meta` with no sibling
     * payload (a delete that was interrupted halfway) is skipped with a warning, not replayed;
     * a `.meta` that fails to decode is likewise skipped with an error — one bad file must not
     * block replay of every other entry.
     */
    fun listEntries(): List<OutboxEntry<M>> =
        outboxDir.listFiles { f -> f.name.endsWith(META_SUFFIX) }
            .orEmpty()
            .mapNotNull { metaFile ->
                val id = metaFile.name.removeSuffix(META_SUFFIX)
                // For example, `abc.meta` yields id `abc`, so the payload looked for is
                // `abc.payload`.
                val payloadFile = File(outboxDir, "$id$PAYLOAD_SUFFIX")
                if (!payloadFile.exists()) {
                    // Orphaned sidecar after a partial [delete] — skip rather than replay without bits to send.
                    logger.warn(TAG, "Outbox entry $id missing its payload \u2014 skipping orphaned metadata")
                    null
                } else {
                    try {
                        // The catch also covers readText() failures. Any entry that throws here is
                        // dropped from this listing only; its files stay on disk.
                        OutboxEntry(payloadFile, metaCodec.decode(metaFile.readText()))
                    } catch (e: Exception) {
                        logger.error(TAG, "Outbox entry $id has corrupt metadata \u2014 skipping", e)
                        null
                    }
                }
            }
            .sortedBy { it.meta.createdAtMillis }

    /**
     * Removes one entry — its payload file and its meta file. A file that is already gone counts
     * as deleted; the result is logged. Called by the drainer on server acceptance.
     */
    fun delete(id: String) {
        val payloadFile = File(outboxDir, "$id$PAYLOAD_SUFFIX")
        val metaFile = File(outboxDir, "$id$META_SUFFIX")
        // Payload goes first, so an interruption between the two deletes leaves only a `.meta`,
        // which [listEntries] skips. A file that is already missing counts as deleted, so
        // repeating delete for the same id is harmless.
        val payloadOk = !payloadFile.exists() || payloadFile.delete()
        val metaOk = !metaFile.exists() || metaFile.delete()
        if (payloadOk && metaOk) {
            logger.debug(TAG, "Outbox entry $id deleted")
        } else {
            logger.error(TAG, "Failed to fully delete outbox entry $id (payload=$payloadOk meta=$metaOk)", null)
        }
    }

    companion object {
        private const val TAG = "Outbox"

        /** Payload file suffix — appended to the entry id, e.g. `<id>.payload`. */
        private const val PAYLOAD_SUFFIX = ".payload"

        /** Meta sidecar suffix — appended to the entry id, e.g. `<id>.meta`. */
        private const val META_SUFFIX = ".meta"

        /** Suffix of the pre-rename temp files [save] writes first, e.g. `<id>.payload.tmp`. */
        private const val TMP_SUFFIX = ".tmp"
    }
}
