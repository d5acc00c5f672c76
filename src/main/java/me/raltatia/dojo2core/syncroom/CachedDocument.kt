package me.raltatia.dojo2core.syncroom

/**
 * A document as stored in the local cache, paired with when it was fetched.
 *
 * @property serialized The serialized form of the document, decoded via a [DocumentCodec].
 * @property fetchedAt  Millisecond timestamp of when the document was fetched.
 */
public data class CachedDocument(
    val serialized: String,
    val fetchedAt: Long,
)
