package me.raltatia.dojo2core.kernel.sync

/** Opaque etag string from a remote. Equality is the only operation defined. */
@JvmInline
value class ETag(val value: String)
