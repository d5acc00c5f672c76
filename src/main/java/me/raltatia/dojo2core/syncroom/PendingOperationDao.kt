package me.raltatia.dojo2core.syncroom

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The status literals in these queries must equal OperationStatus.toStorageValue(), which the
 * converters write.
 */
@Dao
public interface PendingOperationDao {
    /** Counts the operations still queued or in flight for a date; dead letters don't count. */
    @Query("SELECT COUNT(*) FROM pending_operation WHERE date = :date AND status != 'failed'")
    public suspend fun countPendingForDate(date: String): Int

    /** Plain one-shot read of the dead letters. */
    @Query("SELECT * FROM pending_operation WHERE status = 'failed' ORDER BY createdAt ASC")
    public suspend fun getFailed(): List<PendingOperationEntity>

    /** Returns all pending operations in FIFO order. */
    @Query("SELECT * FROM pending_operation WHERE status = 'pending' ORDER BY createdAt ASC")
    public suspend fun getPending(): List<PendingOperationEntity>

    /** Returns up to [limit] pending operations in FIFO order. */
    @Query("SELECT * FROM pending_operation WHERE status = 'pending' ORDER BY createdAt ASC LIMIT :limit")
    public suspend fun getPendingBatch(limit: Int): List<PendingOperationEntity>

    /**
     * Changes only the counter, not the status. An unknown id updates nothing.
     */
    @Query("UPDATE pending_operation SET retries = retries + 1 WHERE id = :id")
    public suspend fun incrementRetry(id: String)

    /** Inserts an operation, replacing one with the same ID. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public suspend fun insert(op: PendingOperationEntity)

    /** Live count of PENDING operations behind the queue head. */
    @Query(
        """
        SELECT COUNT(*) FROM pending_operation
        WHERE (createdAt > :headCreatedAt OR (createdAt = :headCreatedAt AND id > :headId))
        AND status = 'pending'
        """,
    )
    /**
     * Rows are ordered by createdAt, then by id, so the head row and anything before it are
     * excluded. Example: with head (100, "b"), the rows (100, "c") and (101, "a") count, but (100,
     * "a") does not.
     */
    public fun observeBlockedBehind(
        headCreatedAt: Long,
        headId: String,
    ): Flow<Int>

    /** Live stream of dead-letter operations. */
    @Query("SELECT * FROM pending_operation WHERE status = 'failed' ORDER BY createdAt ASC")
    public fun observeFailed(): Flow<List<PendingOperationEntity>>

    /** Live count of dead-letter operations. */
    @Query("SELECT COUNT(*) FROM pending_operation WHERE status = 'failed'")
    public fun observeFailedCount(): Flow<Int>

    /** Observes the oldest operation still queued or in flight (the head of the queue). */
    @Query("SELECT * FROM pending_operation WHERE status != 'failed' ORDER BY createdAt ASC LIMIT 1")
    public fun observeHeadOperation(): Flow<PendingOperationEntity?>

    /**
     * IN_FLIGHT and FAILED rows are not counted.
     */
    @Query("SELECT COUNT(*) FROM pending_operation WHERE status = 'pending'")
    public fun observePendingCount(): Flow<Int>

    /** Resets all dead letters back to PENDING. */
    @Query("UPDATE pending_operation SET status = 'pending' WHERE status = 'failed'")
    public suspend fun resetFailed()

    /** Resets the retry counter of one operation and makes it PENDING again. */
    @Query("UPDATE pending_operation SET status = 'pending', retries = 0 WHERE id = :id")
    public suspend fun resetRetries(id: String)

    /** Ändert den Status einer Entität. */
    @Query("UPDATE pending_operation SET status = :status WHERE id = :id")
    public suspend fun updateStatus(
        id: String,
        status: OperationStatus,
    )

    /** Changes the status of an entry by ID and records [error]. */
    @Query("UPDATE pending_operation SET status = :status, last_error = :error WHERE id = :id")
    public suspend fun updateStatusWithError(
        id: String,
        status: OperationStatus,
        error: String?,
    )

    /** Removes the operation with the given ID. */
    @Query("DELETE FROM pending_operation WHERE id = :id")
    public suspend fun delete(id: String)

    /** Löscht Dead Letters, die vor dem Cutoff erstellt wurden (Housekeeping). */
    @Query("DELETE FROM pending_operation WHERE status = 'failed' AND createdAt < :cutoffMillis")
    public suspend fun deleteFailedOlderThan(cutoffMillis: Long): Int

    /** Resets IN_FLIGHT operations back to PENDING after a crash. */
    @Query("UPDATE pending_operation SET status = 'pending' WHERE status = 'in_flight'")
    public suspend fun resetInFlight()

    /** Counts the dead letters. */
    @Query("SELECT COUNT(*) FROM pending_operation WHERE status = 'failed'")
    public suspend fun countFailed(): Int
}
