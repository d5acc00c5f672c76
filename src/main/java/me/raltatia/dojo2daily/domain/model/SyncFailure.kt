package me.raltatia.dojo2daily.domain.model

import java.time.LocalDate
import me.raltatia.dojo2daily.domain.label.BlockId

/** A failed sync op. */
data class SyncFailure(
    val opId: String,
    val opType: OperationType,
    val date: LocalDate,
    val blockId: BlockId?,
    val httpCode: Int?,
    val userMessage: String,
    val surfaceToUser: Boolean,
)
