package me.raltatia.dojo2daily.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.syncroom.DrainFailure
import me.raltatia.dojo2core.syncroom.DrainResult
import me.raltatia.dojo2core.syncroom.OperationDrainer
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.local.DojoDatabase
import me.raltatia.dojo2daily.data.local.cachePrep
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.SyncFailure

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
            logger.warn("SyncWorker", "RitualApi unavailable and could not be rebuilt from settings — will retry")
            return Result.retry()
        }
        val cacheDao = db.dailyRitualDao()
        // The same cacheDao instance is used by the executor and by refreshCacheAfterSync.
        val executor = QueuedOperationExecutor(OperationExecutor(client, logger), cacheDao, logger)
        val drainer = OperationDrainer(
            dao = db.pendingOperationDao(),
            executor = executor,
            opType = OperationType.Companion::fromStorageValue,
            // Map this app's concrete row into the payload shape the shared
            // contract expects.
            toPayload = { op -> QueuedOperationPayload(op.payload, op.date) },
            onDeliveredServerSideEffect = { op ->
                refreshCacheAfterSync(op.date, OperationType.fromStorageValue(op.operation), cacheDao, client)
            },
            onPermanentFailure = { t -> notifyFailure(t) },
            unknownOperationMessage = { operation ->
                "This change needs a newer app version — it was kept but can't sync (operation '$operation')."
            },
            // Same day and same target id, both read from the rows' `payload` JSON.
            supersedes = { succeeded, candidate ->
                succeeded.date == candidate.date &&
                    extractQueuedTargetId(succeeded.payload, null, logger) ==
                    extractQueuedTargetId(candidate.payload, null, logger)
            },
            // Shared failed-row retention threshold.
            failedRowMaxAgeMillis = FAILED_OP_MAX_AGE_MILLIS,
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
                "SyncWorker",
                "Corrupt queue row ${op.id}: unparseable date '${op.date}' — failure not surfaced",
                e,
            )
            return
        }
        failureNotifier(
            SyncFailure(
                rowId = op.id,
                operation = failure.operation,
                date = date,
                // blockId is read from the row's own JSON payload, keyed by
                // the op type the drainer already resolved.
                blockId = extractQueuedBlockId(op.payload, failure.operation, logger),
                httpCode = failure.httpCode,
                userMessage = failure.userMessage,
                userVisible = true,
                null,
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
                if (body != null) cacheDao.cachePrep(date, body)
                else logger.warn("SyncWorker", "Cache refresh after $opType: null body")
            } else {
                logger.warn("SyncWorker", "Cache refresh after $opType: HTTP ${response.code()}")
            }
        } catch (e: CancellationException) {
            // This catch must stay above the Exception catch, since CancellationException is
            // itself an Exception and would otherwise be logged and dropped.
            throw e // never swallow cancellation — structured concurrency
        } catch (e: Exception) {
            logger.warn("SyncWorker", "Cache refresh failed after $opType: ${e.message}")
        }
    }
}
