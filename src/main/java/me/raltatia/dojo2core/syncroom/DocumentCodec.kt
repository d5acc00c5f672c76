package me.raltatia.dojo2core.syncroom

/**
 * Converts a [Doc] to and from its serialized form for storage in the room's cache.
 *
 * The [DocumentCache] only ever sees the serialized form string.
 */
public interface DocumentCodec<Doc : Any> {

    /** Serializes [document] to its serialized form. */
    public fun encode(document: Doc): String

    /** Deserializes a value previously produced by [encode]. */
    public fun decode(serialized: String): Doc
}
