package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.syncroom.OfflineFirstRepository
import me.raltatia.dojo2core.syncroom.OperationStatus
import me.raltatia.dojo2core.syncroom.PendingOperationDao
import me.raltatia.dojo2core.syncroom.PendingOperationEntity
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.sync.describeOperation
import me.raltatia.dojo2daily.data.sync.describeUnresolvedOperation
import me.raltatia.dojo2daily.data.sync.SyncScheduler
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.SyncFailure
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

@OptIn(ExperimentalCoroutinesApi::class)
class RoomSyncDailyRitualRepository(
    private val pendingDao: PendingOperationDao,
    private val syncScheduler: SyncScheduler,
    private val syncFailures: SharedFlow<SyncFailure>,
    private val logger: DojoLogger,
    private val supervisorJob: CompletableJob,
    private val core: OfflineFirstRepository<LocalDate, DailyPrepResponse>,
) : DailyRitualRepository {

    override suspend fun retryFailed() {
        val failed = pendingDao.getFailed()
        // Rows whose stored operation name no longer maps to an OperationType stay FAILED. Putting
        // them back to PENDING would requeue work this build can't resolve.
        val (resolvable, unresolvable) = failed.partition { op ->
            try {
                OperationType.fromStorageValue(op.operation)
                true
            } catch (_: IllegalArgumentException) {
                logger.debug(
                    TAG,
                    "retryFailed: skipping ${op.id}, operation '${op.operation}' unresolvable in this build",
                )
                false
            }
        }
        for (op in resolvable) {
            // Only status and error are reset here. The retries count is kept, unlike in
            // retryFailedOperation.
            pendingDao.updateStatusWithError(id = op.id, status = OperationStatus.PENDING, lastError = null)
        }
        logger.info(
            TAG,
            "retryFailed: ${resolvable.size} of ${failed.size} failed ops back to PENDING, " +
                "${unresolvable.size} skipped as unresolvable in this build",
        )
        // A drain is scheduled even when no row was reset.
        syncScheduler.scheduleSyncNow()
    }

    override fun observeFailedOperations(): Flow<List<FailedOperation>> =
        pendingDao.observeFailed().map { entities -> entities.map { it.toFailedOperation() } }

    override suspend fun retryFailedOperation(opId: String) {
        logger.info(TAG, "retryFailedOperation($opId): back to PENDING, scheduling a drain")
        pendingDao.updateStatusWithError(id = opId, status = OperationStatus.PENDING, lastError = null)
        // Clearing retries matters because observeSyncStatus reports an in-flight head with
        // retries > 0 as Stalled. A kept count would bring the stalled banner back as soon as this
        // op is picked up again.
        pendingDao.resetRetries(opId)
        syncScheduler.scheduleSyncNow()
    }

    override suspend fun dismissFailedOperation(opId: String) {
        logger.info(TAG, "dismissFailedOperation($opId): user dropped the queued change")
        // The row is deleted without scheduling a sync, so the dropped change is never sent.
        pendingDao.delete(opId)
    }

    private fun PendingOperationEntity.toFailedOperation(): FailedOperation {
        // An unresolvable type still yields a row, with a generic description and retryable set to
        // false so Retry is hidden.
        val resolved: OperationType? = try {
            OperationType.fromStorageValue(operation)
        } catch (e: IllegalArgumentException) {
            logger.debug(
                TAG,
                "Failed row $id: operation '$operation' unresolvable in this build — Retry hidden",
            )
            null
        }
        val describedAction = resolved?.let { describeOperation(it, payload, date) }
            ?: describeUnresolvedOperation(date)
        return FailedOperation(
            id = id,
            operation = operation,
            date = date,
            describedAction = describedAction,
            lastError = lastError ?: "This change couldn't be synced (no reason was recorded).",
            createdAt = createdAt,
            retryable = resolved != null,
            retries = retries,
        )
    }

    override fun observeSyncStatus(): Flow<SyncStatus> {
        // Pairs the in-flight queue head with the count reported alongside it in the stalled banner.
        val headBlocked = pendingDao.observeHeadOperation().flatMapLatest { head ->
            if (head != null && head.status == OperationStatus.IN_FLIGHT) {
                pendingDao.observeBlockedCount().map { blocked -> head to blocked }
            } else {
                flowOf(null)
            }
        }.distinctUntilChanged()
        return combine(
            pendingDao.observePendingCount(),
            pendingDao.observeFailedCount(),
            headBlocked,
        ) { pending, failed, headAndBlocked ->
            val head = headAndBlocked?.first
            // Branch order sets priority. Any failed row wins over a stalled head, which wins over
            // a plain pending count, and Synced needs all three to be clear.
            when {
                failed > 0 -> SyncStatus.Failed(failed)
                head != null && head.status == OperationStatus.IN_FLIGHT && head.retries > 0 -> {
                    // retries > 0 means the in-flight head has already failed before, so it is
                    // reported as stalled rather than pending.
                    val resolved = try {
                        OperationType.fromStorageValue(head.operation)
                    } catch (_: IllegalArgumentException) {
                        logger.debug(
                            TAG,
                            "Stalled head ${head.id}: operation '${head.operation}' unresolvable in this build",
                        )
                        null
                    }
                    val describedAction = resolved?.let { describeOperation(it, head.payload, head.date) }
                        ?: describeUnresolvedOperation(head.date)
                    // The double-bang on headAndBlocked cannot throw here, because head was taken
                    // from it and is non-null.
                    SyncStatus.Stalled(
                        describedAction = describedAction,
                        blockedCount = headAndBlocked!!.second,
                        retries = head.retries,
                        opId = head.id,
                    )
                }
                pending > 0 -> SyncStatus.Pending(pending)
                else -> SyncStatus.Synced
            }
        }
    }

    override fun observeSyncFailures(): Flow<SyncFailure> = syncFailures

    override fun close() {
        core.close()
        supervisorJob.cancel()
    }

    /**
     * Optimistic cache update under the daily key — [label] logged on failure. A
     * CancellationException is rethrown (structured concurrency), never eaten by the catch.
     */
    private suspend fun mutateCacheLogged(
        label: String,
        date: LocalDate,
        transform: DailyPrepResponse.() -> DailyPrepResponse,
    ) {
        try {
            core.mutateDocument(date, transform)
        } catch (e: CancellationException) {
            throw e // never eat cancellation
        } catch (e: Exception) {
            logger.error(TAG, "Optimistic cache update failed for $label", e)
        }
    }


    companion object {
        private const val TAG = "RoomSyncDailyRitualRepository"

        internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

        // Formatted time, lowercased independently of the device locale.
        private fun formatRetconTime(time: LocalTime): String = time.format(RETCON_TIME_FORMAT).lowercase(Locale.ROOT)

    }
}
