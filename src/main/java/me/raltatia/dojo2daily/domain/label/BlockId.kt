package me.raltatia.dojo2daily.domain.label

/**
 * Identity for one block instance.
 * Wire format: `blk-[0-9a-f]{8}`.
 */
@JvmInline
value class BlockId(val value: String)
