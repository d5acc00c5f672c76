package me.raltatia.dojo2core.sync

/**
 * (De)serialiser for an [Outbox]'s [OutboxMeta] sidecar — the persisted format a drainer
 * must read back across process restarts. Supplied by the producer so the outbox stays free of
 * any producer format, just as the [Outbox] payload is opaque.
 */
interface OutboxMetaCodec<M : OutboxMeta> {
    /** Serialises [meta] for the `.meta` sidecar. */
    fun encode(meta: M): String

    /** Deserialises a `.meta` sidecar back into its meta descriptor; throws on undecodable input. */
    fun decode(text: String): M
}
