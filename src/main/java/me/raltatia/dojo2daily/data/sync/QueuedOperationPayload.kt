package me.raltatia.dojo2daily.data.sync

/**
 * Operation payload handed to [QueuedOperationExecutor]: the serialized
 * request body and the date whose cached ritual it applies to.
 */
data class QueuedOperationPayload(
    val json: String,
    val date: String,
)
