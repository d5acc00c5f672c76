package me.raltatia.dojo2daily.domain.label

import java.util.UUID

/**
 * Anchored and lowercase-only, so "blk-0A1B2C3D" fails. newBlockId output passes because
 * UUID.toString() is lowercase hex.
 */
private val BLOCK_ID_RE = Regex("^blk-[0-9a-f]{8}$")

/** Format-only check (mirror of the wire regex). */
fun isValidBlockId(id: String): Boolean = BLOCK_ID_RE.matches(id)

/** Format-only check of a typed block id. */
fun isValidBlockId(id: BlockId): Boolean = isValidBlockId(id.value)

/** Fresh ID: `blk-` + first 8 lowercase-hex chars of a random UUID. Not checked for uniqueness. */
fun newBlockId(): BlockId =
    BlockId("blk-" + UUID.randomUUID().toString().replace("-", "").take(8))
