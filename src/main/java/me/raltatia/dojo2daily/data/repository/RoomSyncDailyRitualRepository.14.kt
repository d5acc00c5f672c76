package me.raltatia.dojo2daily.data.repository

import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.SerializationException
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.ReadOutcome
import me.raltatia.dojo2core.syncroom.CachedDocument
import me.raltatia.dojo2core.syncroom.DocumentCache
import me.raltatia.dojo2core.syncroom.DocumentFetcher
import me.raltatia.dojo2core.syncroom.OfflineFirstRepository
import me.raltatia.dojo2core.syncroom.OperationStatus
import me.raltatia.dojo2core.syncroom.OutboxQuery
import me.raltatia.dojo2core.syncroom.PendingOperationDao
import me.raltatia.dojo2core.syncroom.PendingOperationEntity
import me.raltatia.dojo2daily.data.local.DailyRitualCacheEntity
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.sync.SyncScheduler
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

/**
 * Offline-first daily ritual repository: the Room cache, the pending-operation outbox and remote
 * fetches all key on the date's ISO string.
 */
class RoomSyncDailyRitualRepository(
    private val cacheDao: DailyRitualDao,
    private val pendingDao: PendingOperationDao,
    private val api: RitualApi,
    private val syncScheduler: SyncScheduler,
    private val logger: DojoLogger,
) : DailyRitualRepository {

    /**
     * Fetches the daily prep document for a date and maps the HTTP response
     * to a [ReadOutcome]. Response bodies are always closed.
     */
    private inner class DailyPrepFetcher : DocumentFetcher<LocalDate, DailyPrepResponse> {
        override suspend fun fetch(key: LocalDate): ReadOutcome<DailyPrepResponse> {
            // LocalDate.toString gives ISO yyyy-MM-dd, e.g. 2024-03-09 becomes "2024-03-09". The
            // cache and the outbox use the same key format.
            val key2 = key.toString()
            try {
                val response = api.getDailyPrepRaw(key2).execute()
                if (!response.isSuccessful) {
                    try {
                        response.errorBody()?.close()
                    } catch (e: Throwable) {
                        // Close failures are only logged, so the HTTP status is still reported.
                        logger.debug(
                            TAG,
                            "errorBody close failed for $key2: ${e.message}",
                        )
                    }
                    try {
                        response.body()?.close()
                    } catch (e: Throwable) {
                        logger.debug(
                            TAG,
                            "body close failed for $key2: ${e.message}",
                        )
                    }
                    // On a non-success response the body is never read, so the caller sees only
                    // the status code.
                    return ReadOutcome.HttpStatus(response.code())
                }
                // The finally block closes both bodies whether or not string() succeeds. An
                // IOException from the read becomes Transport below.
                val rawBody = try {
                    response.body()?.string()
                } finally {
                    try {
                        response.errorBody()?.close()
                    } catch (e: Throwable) {
                        logger.debug(TAG, "errorBody close failed for $key2: ${e.message}")
                    }
                    try {
                        response.body()?.close()
                    } catch (e: Throwable) {
                        logger.debug(TAG, "body close failed for $key2: ${e.message}")
                    }
                }
                // Null and blank bodies stop here, so the decoder never sees empty input.
                if (rawBody.isNullOrBlank()) return ReadOutcome.EmptyBody
                val body = try {
                    // Only SerializationException maps to Malformed. Any other decode exception
                    // reaches the caller.
                    wireJson.decodeFromString(DailyPrepResponse.serializer(), rawBody)
                } catch (e: SerializationException) {
                    logger.warn(TAG, "fetch($key2) deserialisation failed: ${e.message}")
                    return ReadOutcome.Malformed(e)
                }
                return ReadOutcome.Success(body)
            } catch (e: CancellationException) {
                // Cancellation must propagate to the caller.
                throw e
            } catch (e: IOException) {
                // Covers failures from execute() as well as from reading the body.
                return ReadOutcome.Transport(e)
            }
        }
    }

    /**
     * Room-backed document cache keyed by date. Returns [CachedDocument]
     * to match the [DocumentCache] contract.
     */
    private inner class RoomDocumentCache : DocumentCache<LocalDate> {
        /**
         * Emits null while no row exists for the date.
         */
        override fun observe(key: LocalDate): Flow<CachedDocument?> =
            cacheDao.observe(key.toString()).map { entity ->
                entity?.let { CachedDocument(it.json, it.fetchedAt) }
            }

        override suspend fun get(key: LocalDate): CachedDocument? =
            cacheDao.get(key.toString())?.let { CachedDocument(it.json, it.fetchedAt) }

        override suspend fun put(key: LocalDate, serialized: String, fetchedAt: Long) {
            // Upsert replaces any earlier document for the same date.
            cacheDao.upsert(DailyRitualCacheEntity(key.toString(), serialized, fetchedAt))
        }

        override suspend fun delete(key: LocalDate) {
            cacheDao.delete(key.toString())
        }
    }

    /**
     * Outbox pending-count queries backed by [PendingOperationDao].
     */
    private inner class RoomOutboxQuery : OutboxQuery<LocalDate> {
        /**
         * Counts by the same date string that queueOp stores as itemId.
         */
        override suspend fun pendingCountForKey(key: LocalDate): Int =
            pendingDao.countPendingForDate(key.toString())

        override fun observePendingCount(): Flow<Int> = pendingDao.observePendingCount()
    }

    /**
     * Writes a [PendingOperationEntity] with a fresh UUID, PENDING status and a
     * FIFO-clock timestamp, then fires [SyncScheduler.scheduleSync].
     */
    private suspend fun queueOp(
        date: String,
        operation: OperationType,
        payload: String?,
    ) {
        // The row is written before scheduling, so the sync it triggers can see this operation.
        pendingDao.insert(
            PendingOperationEntity(
                id = UUID.randomUUID().toString(),
                type = operation.toStorageValue(),
                itemId = date,
                payload = payload,
                status = OperationStatus.PENDING,
                retryCount = 0,
                createdAt = nextTimestamp(),
            ),
        )
        syncScheduler.scheduleSync()
    }

    internal val pendingOperationDao: PendingOperationDao get() = pendingDao

    companion object {
        private const val TAG: String = "RoomSyncDailyRitualRepository"

        /**
         * Process-wide FIFO clock for pending-op `createdAt` stamps, shared across
         * every [RoomSyncDailyRitualRepository] instance.
         */
        @Suppress("DEPRECATION")
        private val fifoClock: OfflineFirstRepository<Unit, Unit> =
            @Suppress("DEPRECATION")
            OfflineFirstRepository(fifoClockOnly = true)

        /**
         * Next pending-op timestamp from the shared FIFO clock.
         */
        internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

        /** Formatter for retcon mutation payloads. */
        private val RETCON_TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm")

        /**
         * 24-hour format, e.g. 19:30 formats as "19:30".
         */
        private fun formatRetconTime(time: LocalTime): String =
            time.format(RETCON_TIME_FORMAT).lowercase()
    }
}
