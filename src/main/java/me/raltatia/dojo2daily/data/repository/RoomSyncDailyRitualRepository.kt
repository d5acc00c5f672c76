package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import me.raltatia.dojo2core.syncroom.CachedDocument
import me.raltatia.dojo2core.syncroom.DocumentState
import me.raltatia.dojo2core.syncroom.PendingOperationEntity
import me.raltatia.dojo2daily.data.local.DailyRitualCacheDao
import me.raltatia.dojo2daily.data.local.DailyRitualCacheEntity
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.SyncStatus

class RoomSyncDailyRitualRepository {

    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd form, so each calendar day is one document key.
     */
    fun observeDaily(date: LocalDate): Flow<DailyRitualState> =
        syncRoom.observe(date.toString()).map { state: DocumentState -> toRitualState(date, state) }

    fun observeFailedOperations(): Flow<List<FailedOperation>> =
        pendingDao.observeFailed().map { list -> list.map { entity -> toFailedOperation(entity) } }

    /**
     * flatMapLatest drops the blocked-count query of the previous oldest operation whenever a new
     * oldest one is emitted.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeSyncStatus(): Flow<SyncStatus?> =
        pendingDao.observeOldest().flatMapLatest { latest: PendingOperationEntity? ->
            if (latest == null) {
                // An empty queue emits null rather than a status.
                flowOf(null)
            } else {
                // Operations queued before this one keep it waiting
                pendingDao.observeBlockedBehind(latest.createdAt, latest.id).map { blocked ->
                    when {
                        // Checked first, so an HTTP 409 on the oldest operation shows CONFLICT
                        // even when others block it or it was retried.
                        latest.lastErrorCode == 409 -> SyncStatus.CONFLICT
                        // Blocking outranks retries, so a waiting operation shows DELAYED even
                        // after earlier attempts.
                        blocked > 0 -> SyncStatus.DELAYED
                        latest.attemptCount > 0 -> SyncStatus.SYNCING
                        else -> SyncStatus.PENDING
                    }
                }
            }
        }

    class RoomDocumentCache(private val dao: DailyRitualCacheDao) {

        suspend fun get(key: String): CachedDocument? =
            dao.get(key)?.let { entity -> CachedDocument(entity.json, entity.fetchedAt) }

        fun observe(key: String): Flow<CachedDocument?> =
            dao.observe(key).map { entity: DailyRitualCacheEntity? ->
                entity?.let { CachedDocument(it.json, it.fetchedAt) }
            }
    }
}
