package me.raltatia.dojo2core.sync

import java.io.File

/**
 * One buffered upload: a handle to the opaque payload file on disk plus its deserialised meta
 * descriptor.
 *
 * The payload bytes are not held here; a caller reads [payloadFile] itself when it needs them.
 *
 * @param payloadFile the opaque payload file — never looked inside by the outbox itself.
 * @param meta the producer's meta descriptor for this entry.
 */
data class OutboxEntry<M : OutboxMeta>(
    val payloadFile: File,
    val meta: M,
)
