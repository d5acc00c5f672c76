package me.raltatia.dojo2daily.data.sync

import java.time.Duration
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.queuedBlockId
import me.raltatia.dojo2daily.domain.model.OperationType

/**
 * Maximum age of a failed queued operation (14 days). Kept as a plain `val`
 * because `Duration.toMillis()` is not a compile-time constant.
 */
internal val FAILED_OP_MAX_AGE_MILLIS: Long = Duration.ofDays(14).toMillis()

/**
 * Extract the block-id string from a queued payload, routed through
 * [queuedBlockId].
 *
 * Recognises both `block_id` and `blockId` keys; `blockId` is used only when
 * `block_id` is absent.
 *
 * [logger] receives a warning when the payload is corrupt, when the id cannot
 * be read, or when an [OperationType.ADD_BLOCK] payload carries no id. In all
 * those cases null is returned.
 */
fun extractQueuedBlockId(payload: String, opType: OperationType, logger: DojoLogger): String? {
    return try {
        val obj = wireJson.parseToJsonElement(payload).jsonObject
        // `?:` falls back to `blockId` only when the `block_id` key is missing. An explicit
        // `"block_id": null` yields null and never consults `blockId`.
        val raw = (obj["block_id"] ?: obj["blockId"])?.jsonPrimitive?.contentOrNull
        // Only ADD_BLOCK warns when the id is missing; other operation types return null silently.
        if (raw == null && opType == OperationType.ADD_BLOCK) {
            logger.warn(
                TAG,
                "extractBlockId: ADD_BLOCK payload carries no block id — rollback filter " +
                    "cannot match, a rejected block may strand in the cache",
            )
        }
        raw?.let(::queuedBlockId)
    } catch (e: SerializationException) {
        logger.warn(
            TAG,
            "extractBlockId: corrupt $opType payload — block id unrecoverable " +
                "(${e.message}); rollback may strand a block",
        )
        null
    } catch (e: IllegalArgumentException) {
        // Non-object payload, non-primitive id, or an id rejected by `queuedBlockId`.
        logger.warn(
            TAG,
            "extractBlockId: unreadable block id in $opType payload (${e.message}); " +
                "rollback may strand a block",
        )
        null
    }
}

/**
 * The queued block id if present, otherwise the raw `task_id` of the payload.
 */
fun extractQueuedTargetId(payload: String, opType: OperationType, logger: DojoLogger): String? =
    extractQueuedBlockId(payload, opType, logger) ?: run {
        try {
            // Also reached when a block id was present but unreadable or rejected, so such
            // payloads resolve to their `task_id`. The task id is returned as stored, without
            // going through `queuedBlockId`.
            wireJson.parseToJsonElement(payload).jsonObject["task_id"]
                ?.jsonPrimitive
                ?.contentOrNull
        } catch (e: SerializationException) {
            // Not logged again here; `extractQueuedBlockId` has already warned about the same
            // corrupt payload.
            null
        } catch (e: IllegalArgumentException) {
            // The task id is read without a mapper; log the malformed payload.
            logger.warn(
                TAG,
                "extractTargetId: unreadable task id in $opType payload (${e.message})",
            )
            null
        }
    }

private const val TAG = "SyncWorker"
