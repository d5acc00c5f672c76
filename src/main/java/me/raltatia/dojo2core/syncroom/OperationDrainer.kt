package me.raltatia.dojo2core.syncroom

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.log.Timing
import me.raltatia.dojo2core.kernel.sync.OperationExecutor
import me.raltatia.dojo2core.kernel.sync.SyncDisposition

/**
 * File-private, so it does not clash with the TAG in OfflineFirstRepository.
 */
private const val TAG = "OperationDrainer"

/**
 * Drains the offline write queue ([PendingOperationDao]), delegating the answer to
 * "did the server accept this?" to the app's [OperationExecutor]. It does not own sync policy;
 * it enforces drain-loop invariants around the executor contract.
 *
 * The app supplies the executor, payload mapping, operation parsing, and the reconcile hook.
 *
 * Per-row disposition mapping:
 *  - `SyncDisposition.Success` → delete, supersede matching failed row, reconcile.
 *  - `SyncDisposition.IdempotentSuccess` → same as Success.
 *  - `SyncDisposition.Retryable` → count a retry; once retries reach [MAX_RETRIES], permanently
 *    fail the row instead of retrying forever. Under the cap, batch processing stops at the first
 *    such row and signals [DrainResult.Retry].
 *  - `SyncDisposition.PermanentFailure` → `updateStatusWithError(FAILED)`, reconcile, and emit a
 *    [FailureSink] event only when `surfaceToUser` is true. The drain continues.
 *
 * Before reconciling a row, the drain checks [PendingOperationDao.countPendingForDate] for any
 * sibling rows still queued for the same date. If some remain, `onReconverge` is skipped for this
 * row, so a burst of rows for one date triggers one reconcile instead of one per row.
 *
 * A row whose `operation` string no longer resolves (see `resolveOperation`) is quarantined to FAILED
 * immediately, without consuming a retry — parsing is deterministic and won't improve.
 *
 * After the loop, the result is [DrainResult.Retry] if any row is still pending, otherwise
 * [DrainResult.Drained].
 */
class OperationDrainer<Op : Any, P, R>(
    private val pendingDao: PendingOperationDao,
    private val executor: OperationExecutor<Op, P, R>,
    private val resolveOperation: (String) -> Op,
    private val payloadOf: (PendingOperationEntity) -> P,
    private val onReconverge: suspend (PendingOperationEntity) -> Unit = {},
    private val failureSink: FailureSink<Op> = FailureSink {},
    private val quarantineMessage: (String) -> String = { DEFAULT_QUARANTINE_MESSAGE(it) },
    private val supersedes: (succeeded: PendingOperationEntity, failed: PendingOperationEntity) -> Boolean = { succeeded, failed ->
        succeeded.date == failed.date
    },
    private val maxFailedAgeMillis: Long? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val logger: DojoLogger = DojoLogger.default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        const val BATCH_SIZE = 50
        const val MAX_RETRIES = 10

        val DEFAULT_QUARANTINE_MESSAGE: (String) -> String = { operation ->
            "This change needs a newer app version (operation '$operation')."
        }
    }

    private fun retryExhaustedMessage(): String =
        "Gave up after $MAX_RETRIES attempts to reach the server."

    suspend fun drain(): DrainResult = withContext(ioDispatcher) {
        // Runs before the first fetch. A row left IN_FLIGHT by the Retryable break below stays
        // that way until the next drain reaches this call.
        pendingDao.resetInFlight()
        purgeStaleFailures()

        var hasRetryable = false

        // Times the whole drain loop when Timing is enabled.
        Timing.measure(TAG, "queue drain", logger) {
            batchLoop@ while (true) {
                val batch = pendingDao.getPendingBatch(BATCH_SIZE)
                if (batch.isEmpty()) break

                for (op in batch) {
                    // A quarantined row returns null and is skipped without being marked IN_FLIGHT
                    // or using a retry.
                    val operation = resolve(op) ?: continue

                    pendingDao.updateStatus(op.id, OperationStatus.IN_FLIGHT)

                    // The whole point of this engine: ask the app "did the server accept this?"
                    // and act on one of the four positions. It owns no idea what the bytes
                    // mean — that's the executor's job.
                    when (val disposition = executor.execute(operation, payloadOf(op))) {
                        is SyncDisposition.Success,
                        SyncDisposition.IdempotentSuccess,
                        -> {
                            // Delete first, then remove superseded failures, then reconcile, so
                            // the reconcile hook sees the queue with both gone.
                            pendingDao.delete(op.id)
                            supersedeFailed(op)
                            maybeReconverge(op, "synced")
                        }

                        SyncDisposition.Retryable -> {
                            // op.retries is the count read with the batch, checked before
                            // incrementing. Starting from 0, results at retries 0 through 9 each
                            // add one, and a Retryable at retries 10 fails the row, so there are
                            // 11 executions in all.
                            if (op.retries < MAX_RETRIES) {
                                pendingDao.incrementRetry(op.id)
                                hasRetryable = true
                                // Leaves both loops, so rows after this one are not attempted in
                                // this drain. This row keeps the IN_FLIGHT status set above.
                                break@batchLoop // stop draining and report Retry
                            }
                            markFailed(op, operation, retryExhaustedMessage())
                        }

                        is SyncDisposition.PermanentFailure -> {
                            // The message is stored and the reconcile runs whether or not the
                            // failure is surfaced. The sink only adds a user-facing event.
                            markFailed(op, operation, disposition.userMessage)
                            if (disposition.surfaceToUser) {
                                failureSink.emit(DrainFailure(op, disposition))
                            }
                        }
                    }
                }
            }
        }

        // A stopped batch always reports Retry without the extra fetch.
        if (hasRetryable) return@withContext DrainResult.Retry

        // The loop ends only on an empty fetch, so this catches rows queued after that fetch. A
        // size of 1 is enough because only existence matters.
        if (pendingDao.getPendingBatch(1).isNotEmpty()) DrainResult.Retry else DrainResult.Drained
    }

    private suspend fun resolve(op: PendingOperationEntity): Op? = try {
        resolveOperation(op.operation)
    } catch (e: IllegalArgumentException) {
        val message = quarantineMessage(op.operation)
        logger.error(
            TAG,
            "Quarantining queue row ${op.id}: unknown operation '${op.operation}' — $message",
            e,
        )
        pendingDao.updateStatusWithError(op.id, OperationStatus.FAILED, message)
        null
    }

    private suspend fun markFailed(op: PendingOperationEntity, operation: Op, message: String) {
        pendingDao.updateStatusWithError(op.id, OperationStatus.FAILED, message)
        logger.error(
            TAG,
            "Operation ${op.id} ($operation) permanently failed: $message",
            null,
        )
        maybeReconverge(op, "FAILED")
    }

    private suspend fun purgeStaleFailures() {
        val maxAge = maxFailedAgeMillis ?: return
        // For example, now 10_000_000 with maxAge 3_600_000 gives a cutoff of 6_400_000. A null
        // maxFailedAgeMillis disables purging.
        val cutoff = now() - maxAge
        val purged = pendingDao.deleteFailedOlderThan(cutoff)
        if (purged > 0) {
            logger.info(
                TAG,
                "Purged $purged failed queue row(s) created before $cutoff (age cap ${maxAge}ms)",
            )
        }
    }

    /**
     * Deletes every FAILED row that a [succeeded] op supersedes. The engine owns the deletion; the
     * app only answers "does this success supersede that failure?" via [supersedes] (same date
     * by default). PENDING rows are not touched.
     */
    private suspend fun supersedeFailed(succeeded: PendingOperationEntity) {
        // A cheap count avoids loading the failed list on every success when there is nothing to
        // supersede.
        if (pendingDao.countFailed() == 0) return
        for (failed in pendingDao.getFailed()) {
            if (supersedes(succeeded, failed)) {
                logger.info(
                    TAG,
                    "Op ${succeeded.id} superseded failed row ${failed.id} (${failed.date}) — removing it",
                )
                pendingDao.delete(failed.id)
            }
        }
    }

    /**
     * Re-converge the date only once nothing is left pending for it, so a burst of rows for the
     * same date triggers one reconcile instead of one per finished row.
     */
    private suspend fun maybeReconverge(op: PendingOperationEntity, reason: String) {
        val remaining = pendingDao.countPendingForDate(op.date)
        // Any other row still pending for this date defers the reconcile, so only the last one to
        // finish triggers it.
        if (remaining != 0) {
            logger.debug(
                TAG,
                "Op ${op.id} $reason for ${op.date}, skipping reconverge — $remaining still pending",
            )
            return
        }
        logger.debug(TAG, "Op ${op.id} $reason for ${op.date}, no pending left, reconverging")
        onReconverge(op)
    }
}
