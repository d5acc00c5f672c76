package me.raltatia.dojo2daily.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.syncroom.DrainFailure
import me.raltatia.dojo2core.syncroom.DrainResult
import me.raltatia.dojo2core.syncroom.OperationDrainer
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.local.DojoDatabase
import me.raltatia.dojo2daily.data.local.cachePrep
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.queuedBlockId
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.SyncFailure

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
fun extractQueuedBlockId(payload: String, opType: OperationType?, logger: DojoLogger): BlockId? {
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
fun extractQueuedTargetId(payload: String, opType: OperationType?, logger: DojoLogger): String? =
    extractQueuedBlockId(payload, opType, logger)?.value ?: run {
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

/**
 * Offline-queue drainer — a thin CoroutineWorker around the shared
 * [me.raltatia.dojo2core.syncroom.OperationDrainer] engine. The drain loop is
 * the shared engine's; this class only wires it to the daily-ritual-specific
 * pieces: its own DAO + `OperationExecutor` + cache-refresh-on-success.
 *
 * @param failureNotifier called for each permanent failure reported by the drainer.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
    private val db: DojoDatabase,
    // Null when no RitualApi is configured; doWork then tries rebuildApi and
    // otherwise returns Result.retry() so the queue is preserved.
    private val api: RitualApi?,
    private val logger: DojoLogger = DojoLogger.default,
    private val failureNotifier: (SyncFailure) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
    // Re-derives the RitualApi from current settings when no api was passed in.
    private val rebuildApi: suspend () -> RitualApi? = { null },
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // An injected api takes precedence and rebuildApi is only called when it is null; the
        // return inside run exits doWork before any queue row is touched.
        val client = api ?: rebuildApi() ?: run {
            logger.warn(TAG, "RitualApi unavailable and could not be rebuilt from settings — will retry")
            return Result.retry()
        }
        val cacheDao = db.dailyRitualDao()
        // The same cacheDao instance is used by the executor and by refreshCacheAfterSync.
        val executor = QueuedOperationExecutor(OperationExecutor(client, logger), cacheDao, logger)
        val drainer = OperationDrainer(
            pendingDao = db.pendingOperationDao(),
            executor = executor,
            resolveOperation = OperationType.Companion::fromStorageValue,
            // Map this app's concrete row into the payload shape the shared
            // contract expects.
            payloadOf = { op -> QueuedOperationPayload(op.payload, op.date) },
            onReconverge = { op ->
                refreshCacheAfterSync(op.date, OperationType.fromStorageValue(op.operation), cacheDao, client)
            },
            failureSink = { t -> notifyFailure(t) },
            quarantineMessage = { operation ->
                "This change needs a newer app version — it was kept but can't sync (operation '$operation')."
            },
            // Same day and same target id, both read from the rows' `payload` JSON.
            supersedes = { succeeded, candidate ->
                succeeded.date == candidate.date &&
                    extractQueuedTargetId(succeeded.payload, null, logger) ==
                    extractQueuedTargetId(candidate.payload, null, logger)
            },
            // Shared failed-row retention threshold.
            maxFailedAgeMillis = FAILED_OP_MAX_AGE_MILLIS,
            now = now,
            logger = logger,
        )
        // Retry hands the rescheduling back to WorkManager's backoff, and undelivered rows stay in
        // the queue for the next run.
        return when (drainer.drain()) {
            DrainResult.Drained -> Result.success()
            DrainResult.Retry -> Result.retry()
        }
    }

    /** Build a [SyncFailure] from the drainer's [DrainFailure] and hand it to
     *  [failureNotifier]. A corrupt `op.date` is logged and not surfaced. */
    private fun notifyFailure(drainFailure: DrainFailure<OperationType>) {
        val op = drainFailure.op
        val failure = drainFailure.failure
        // LocalDate.parse accepts only the ISO-8601 local date form; on failure the early return
        // means failureNotifier is never called for this row.
        val date = try {
            LocalDate.parse(op.date)
        } catch (e: DateTimeParseException) {
            logger.error(
                TAG,
                "Corrupt queue row ${op.id}: unparseable date '${op.date}' — failure not surfaced",
                e,
            )
            return
        }
        failureNotifier(
            SyncFailure(
                opId = op.id,
                opType = failure.operation,
                date = date,
                // blockId is read from the row's own JSON payload, keyed by
                // the op type the drainer already resolved.
                blockId = extractQueuedBlockId(op.payload, failure.operation, logger),
                httpCode = failure.httpCode,
                userMessage = failure.userMessage,
                surfaceToUser = true,
            )
        )
    }

    private suspend fun refreshCacheAfterSync(
        date: String,
        opType: OperationType,
        cacheDao: DailyRitualDao,
        client: RitualApi,
    ) {
        // The operation has already been delivered by the time this runs, so refresh errors and
        // non-2xx replies are only logged and never change the drain result.
        try {
            // execute() blocks the calling thread, so it runs on Dispatchers.IO rather than on the
            // worker's own dispatcher.
            val response = withContext(Dispatchers.IO) { client.getDailyPrep(date).execute() }
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) cachePrep(cacheDao, date, body)
                else logger.warn(TAG, "Cache refresh after $opType: null body")
            } else {
                logger.warn(TAG, "Cache refresh after $opType: HTTP ${response.code()}")
            }
        } catch (e: CancellationException) {
            // This catch must stay above the Exception catch, since CancellationException is
            // itself an Exception and would otherwise be logged and dropped.
            throw e // never swallow cancellation — structured concurrency
        } catch (e: Exception) {
            logger.warn(TAG, "Cache refresh failed after $opType: ${e.message}")
        }
    }
}
