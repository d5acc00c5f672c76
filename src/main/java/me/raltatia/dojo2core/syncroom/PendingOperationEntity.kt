package me.raltatia.dojo2core.syncroom

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room-managed write-behind outbox entry.
 *
 * @property operation Operation type identifier.
 * @property date      The date the operation targets.
 * @property payload   Serialized operation payload.
 * @property retries   Number of attempts so far.
 * @property lastError The last recorded error message; `null` until one is recorded.
 */
@Entity(tableName = "pending_operation")
/**
 * Inserting an existing id replaces that row.
 */
public data class PendingOperationEntity(
    @PrimaryKey val id: String,
    val operation: String,
    val date: String,
    val payload: String,
    val status: OperationStatus,
    val retries: Int,
    val createdAt: Long,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
)
