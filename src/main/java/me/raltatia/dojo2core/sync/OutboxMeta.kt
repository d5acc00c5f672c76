package me.raltatia.dojo2core.sync

/**
 * The meta-descriptor type of an [Outbox].
 *
 * Holds the fields the outbox's own mechanics need (the id naming the entry's files, the capture
 * time ordering [Outbox.listEntries]); the rest of the meta is opaque to the outbox.
 */
interface OutboxMeta {
    /** Id naming both files of the entry and keying every [Outbox] operation. */
    val id: String

    /** Capture timestamp in epoch milliseconds; drives replay ordering. */
    val createdAtMillis: Long
}
