/*
 * Implements DailyRitualDao on a RoomDatabase with explicit SQL on prepared statements. Each call
 * gets a connection through performSuspending or createFlow, binds the date, steps the statement
 * and closes it in a finally block. Writes go through an upsert adapter that pairs an INSERT with
 * an UPDATE keyed on date. Reads map the first result row to a DailyRitualCacheEntity by column
 * name.
 */
package me.raltatia.dojo2daily.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class DailyRitualDao_Impl(
  __db: RoomDatabase,
) : DailyRitualDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfDailyRitualCacheEntity:
      EntityUpsertAdapter<DailyRitualCacheEntity>
  init {
    this.__db = __db
    // Upsert tries the INSERT first and runs the UPDATE only when the date primary key already
    // exists. Calling cachePrep twice for the same date therefore leaves one row holding the newer
    // json and fetchedAt.
    this.__upsertAdapterOfDailyRitualCacheEntity = EntityUpsertAdapter<DailyRitualCacheEntity>(object : EntityInsertAdapter<DailyRitualCacheEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `daily_ritual_cache` (`date`,`json`,`fetchedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyRitualCacheEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.json)
        statement.bindLong(3, entity.fetchedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<DailyRitualCacheEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `daily_ritual_cache` SET `date` = ?,`json` = ?,`fetchedAt` = ? WHERE `date` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DailyRitualCacheEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.json)
        statement.bindLong(3, entity.fetchedAt)
        // Index 4 fills the WHERE clause with the same date as index 1, so the update hits the row
        // it rewrites and the key stays unchanged.
        statement.bindText(4, entity.date)
      }
    })
  }

  /**
   * Uses a writable connection inside a transaction, so the insert attempt and the fallback update
   * apply as one unit.
   */
  public override suspend fun upsert(entity: DailyRitualCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDailyRitualCacheEntity.upsert(_connection, entity)
  }

  public override fun observe(date: String): Flow<DailyRitualCacheEntity?> {
    val _sql: String = "SELECT * FROM daily_ritual_cache WHERE date = ?"
    // Re-runs the query whenever daily_ritual_cache is invalidated by upsert, delete or clear, and
    // emits the new result.
    return createFlow(__db, false, arrayOf("daily_ritual_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // Columns are looked up by name, so their order does not matter; a missing column throws.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        // Reads only the first row, which is enough because the key allows at most one match; no
        // row gives null.
        val _result: DailyRitualCacheEntity?
        if (_stmt.step()) {
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _result = DailyRitualCacheEntity(_tmpDate,_tmpJson,_tmpFetchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun get(date: String): DailyRitualCacheEntity? {
    val _sql: String = "SELECT * FROM daily_ritual_cache WHERE date = ?"
    // Uses a read-only connection without a transaction for this single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: DailyRitualCacheEntity?
        if (_stmt.step()) {
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _result = DailyRitualCacheEntity(_tmpDate,_tmpJson,_tmpFetchedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(date: String) {
    val _sql: String = "DELETE FROM daily_ritual_cache WHERE date = ?"
    // Deleting a date that has no row changes nothing and does not throw.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM daily_ritual_cache"
    // Removes every cached date, so an observer of any date then receives null.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is plain text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
