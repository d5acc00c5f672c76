/*
 * Turns a raw string into a BlockId through a direct constructor call.
 */
package me.raltatia.dojo2daily.data.remote.mapper

import me.raltatia.dojo2daily.domain.label.BlockId

internal fun queuedBlockId(raw: String): BlockId = BlockId(raw)
