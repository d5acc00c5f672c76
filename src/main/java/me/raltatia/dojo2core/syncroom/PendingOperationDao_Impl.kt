/*
 * Runs the pending-operation queue's SQL against the single table pending_operation. One-shot
 * reads go through performSuspending as read-only without a transaction, and writes as
 * non-read-only inside one. The observe methods use createFlow over that table, so each query runs
 * again whenever the table changes. Every statement is prepared, bound, stepped and closed by one
 * of three helpers: execute for writes, queryInt for one number, and queryEntities for mapping
 * rows. Statuses pass through the converter when written and read, and its text must match the
 * lowercase literals 'pending', 'failed' and 'in_flight' that the queries compare against.
 */
package me.raltatia.dojo2core.syncroom

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * [PendingOperationDao] as Room's processor would generate it; this build runs no annotation
 * processor. Statuses are stored through [PendingOperationConverters], so rows match the DAO's
 * lowercase literals.
 */
@Suppress("UNCHECKED_CAST")
public class PendingOperationDao_Impl(
  __db: RoomDatabase,
) : PendingOperationDao {
  private val __db: RoomDatabase = __db

  /**
   * One converter instance serves both binding statuses on write and mapping them back in
   * queryEntities.
   */
  private val __pendingOperationConverters: PendingOperationConverters = PendingOperationConverters()

  /**
   * INSERT OR REPLACE means a row that conflicts on a unique key replaces the stored row instead
   * of making the insert fail.
   */
  private val __insertAdapterOfPendingOperationEntity: EntityInsertAdapter<PendingOperationEntity> =
      object : EntityInsertAdapter<PendingOperationEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `pending_operation` (`id`,`operation`,`date`,`payload`,`status`,`retries`,`createdAt`,`last_error`) VALUES (?,?,?,?,?,?,?,?)"

    // The bind indexes 1 to 8 follow the column list in createQuery, so a new column needs its own
    // index here and in that list.
    protected override fun bind(statement: SQLiteStatement, entity: PendingOperationEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.operation)
      statement.bindText(3, entity.date)
      statement.bindText(4, entity.payload)
      statement.bindText(5, __pendingOperationConverters.fromOperationStatus(entity.status))
      statement.bindLong(6, entity.retries.toLong())
      statement.bindLong(7, entity.createdAt)
      val _tmpLastError: String? = entity.lastError
      // A null lastError is stored as SQL NULL, which queryEntities turns back into null.
      if (_tmpLastError == null) statement.bindNull(8) else statement.bindText(8, _tmpLastError)
    }
  }

  /**
   * Rows that are not failed are counted, so in_flight rows count as well as pending ones.
   */
  public override suspend fun countPendingForDate(date: String): Int =
      performSuspending(__db, true, false) { _connection ->
    queryInt(_connection, "SELECT COUNT(*) FROM pending_operation WHERE date = ? AND status != 'failed'") { it.bindText(1, date) }
  }

  public override suspend fun getFailed(): List<PendingOperationEntity> =
      performSuspending(__db, true, false) { _connection ->
    queryEntities(_connection, "SELECT * FROM pending_operation WHERE status = 'failed' ORDER BY createdAt ASC") {}
  }

  public override suspend fun getPending(): List<PendingOperationEntity> =
      performSuspending(__db, true, false) { _connection ->
    queryEntities(_connection, "SELECT * FROM pending_operation WHERE status = 'pending' ORDER BY createdAt ASC") {}
  }

  /**
   * The oldest pending rows come first. In SQLite a negative LIMIT sets no upper bound, so such a
   * value returns every pending row.
   */
  public override suspend fun getPendingBatch(limit: Int): List<PendingOperationEntity> =
      performSuspending(__db, true, false) { _connection ->
    queryEntities(_connection, "SELECT * FROM pending_operation WHERE status = 'pending' ORDER BY createdAt ASC LIMIT ?") {
      it.bindLong(1, limit.toLong())
    }
  }

  /**
   * An id that matches no row updates nothing and raises no error.
   */
  public override suspend fun incrementRetry(id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    execute(_connection, "UPDATE pending_operation SET retries = retries + 1 WHERE id = ?") { it.bindText(1, id) }
  }

  public override suspend fun insert(op: PendingOperationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingOperationEntity.insert(_connection, op)
  }

  /**
   * Counts pending rows that sort after the head in (createdAt, id) order, with ids compared as
   * strings. For a head at createdAt 100 with id "b", a row (100, "c") counts, (100, "a") does
   * not, and any row at 101 counts.
   */
  public override fun observeBlockedBehind(headCreatedAt: Long, headId: String): Flow<Int> =
      createFlow(__db, false, arrayOf("pending_operation")) { _connection ->
    queryInt(_connection, """
        SELECT COUNT(*) FROM pending_operation
        WHERE (createdAt > ? OR (createdAt = ? AND id > ?))
        AND status = 'pending'
        """) {
      it.bindLong(1, headCreatedAt)
      it.bindLong(2, headCreatedAt)
      it.bindText(3, headId)
    }
  }

  public override fun observeFailed(): Flow<List<PendingOperationEntity>> =
      createFlow(__db, false, arrayOf("pending_operation")) { _connection ->
    queryEntities(_connection, "SELECT * FROM pending_operation WHERE status = 'failed' ORDER BY createdAt ASC") {}
  }

  public override fun observeFailedCount(): Flow<Int> =
      createFlow(__db, false, arrayOf("pending_operation")) { _connection ->
    queryInt(_connection, "SELECT COUNT(*) FROM pending_operation WHERE status = 'failed'") {}
  }

  /**
   * The head is the oldest row that is not failed, so an in_flight row can be the head. The flow
   * emits null once no such row is left.
   */
  public override fun observeHeadOperation(): Flow<PendingOperationEntity?> =
      createFlow(__db, false, arrayOf("pending_operation")) { _connection ->
    queryEntities(_connection, "SELECT * FROM pending_operation WHERE status != 'failed' ORDER BY createdAt ASC LIMIT 1") {}
        .firstOrNull()
  }

  public override fun observePendingCount(): Flow<Int> =
      createFlow(__db, false, arrayOf("pending_operation")) { _connection ->
    queryInt(_connection, "SELECT COUNT(*) FROM pending_operation WHERE status = 'pending'") {}
  }

  /**
   * Every failed row becomes pending. Retries and last_error stay as they were.
   */
  public override suspend fun resetFailed(): Unit = performSuspending(__db, false, true) { _connection ->
    execute(_connection, "UPDATE pending_operation SET status = 'pending' WHERE status = 'failed'") {}
  }

  /**
   * Sets the row to pending and its retries to 0 whatever its status was. last_error is left
   * unchanged.
   */
  public override suspend fun resetRetries(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    execute(_connection, "UPDATE pending_operation SET status = 'pending', retries = 0 WHERE id = ?") { it.bindText(1, id) }
  }

  public override suspend fun updateStatus(id: String, status: OperationStatus): Unit =
      performSuspending(__db, false, true) { _connection ->
    execute(_connection, "UPDATE pending_operation SET status = ? WHERE id = ?") {
      it.bindText(1, __pendingOperationConverters.fromOperationStatus(status))
      it.bindText(2, id)
    }
  }

  /**
   * A null error writes NULL and clears any earlier last_error.
   */
  public override suspend fun updateStatusWithError(id: String, status: OperationStatus, error: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    execute(_connection, "UPDATE pending_operation SET status = ?, last_error = ? WHERE id = ?") {
      it.bindText(1, __pendingOperationConverters.fromOperationStatus(status))
      if (error == null) it.bindNull(2) else it.bindText(2, error)
      it.bindText(3, id)
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    execute(_connection, "DELETE FROM pending_operation WHERE id = ?") { it.bindText(1, id) }
  }

  /**
   * Only failed rows strictly older than cutoffMillis are removed, so cutoffMillis must use the
   * same units as createdAt. A row whose createdAt equals the cutoff is kept.
   */
  public override suspend fun deleteFailedOlderThan(cutoffMillis: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    execute(_connection, "DELETE FROM pending_operation WHERE status = 'failed' AND createdAt < ?") {
      // changes() is read on the same connection right after the DELETE, so it reports that
      // statement's count and not some other write's.
      it.bindLong(1, cutoffMillis)
    }
    // The number of rows the DELETE removed.
    queryInt(_connection, "SELECT changes()") {}
  }

  /**
   * Every row left in_flight goes back to pending, which makes it visible to getPending and
   * getPendingBatch again.
   */
  public override suspend fun resetInFlight(): Unit = performSuspending(__db, false, true) { _connection ->
    execute(_connection, "UPDATE pending_operation SET status = 'pending' WHERE status = 'in_flight'") {}
  }

  public override suspend fun countFailed(): Int = performSuspending(__db, true, false) { _connection ->
    queryInt(_connection, "SELECT COUNT(*) FROM pending_operation WHERE status = 'failed'") {}
  }

  /**
   * A single step runs an UPDATE or DELETE. The finally block closes the statement even when bind
   * or step throws.
   */
  private fun execute(connection: SQLiteConnection, sql: String, bind: (SQLiteStatement) -> Unit) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads column 0 of the first row as a Long and narrows it with toInt. A query that yields no
   * row gives 0.
   */
  private fun queryInt(connection: SQLiteConnection, sql: String, bind: (SQLiteStatement) -> Unit): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      bind(_stmt)
      return if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps every row of a SELECT * over pending_operation to a PendingOperationEntity, in the order
   * the SQL returns them.
   */
  private fun queryEntities(
    connection: SQLiteConnection,
    sql: String,
    bind: (SQLiteStatement) -> Unit,
  ): List<PendingOperationEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      bind(_stmt)
      // Column positions are looked up once by name before the loop. A missing column throws here
      // instead of yielding a wrong field.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
      val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRetries: Int = getColumnIndexOrThrow(_stmt, "retries")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
      val _result: MutableList<PendingOperationEntity> = mutableListOf()
      // An empty result set skips the loop and returns an empty list.
      while (_stmt.step()) {
        _result.add(
          PendingOperationEntity(
            id = _stmt.getText(_columnIndexOfId),
            operation = _stmt.getText(_columnIndexOfOperation),
            date = _stmt.getText(_columnIndexOfDate),
            payload = _stmt.getText(_columnIndexOfPayload),
            status = __pendingOperationConverters.toOperationStatus(_stmt.getText(_columnIndexOfStatus)),
            retries = _stmt.getLong(_columnIndexOfRetries).toInt(),
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            lastError = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
          ),
        )
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * An empty list is returned because the class builds its own PendingOperationConverters instead
   * of asking Room for one.
   */
  public companion object {
    /** The status converter is declared on the database and created here, so none is provided. */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
