/*
 * Defines the Room database that holds the daily ritual cache and the pending operation queue. The
 * open delegate creates, drops and validates the two tables. The invalidation tracker watches the
 * same two tables. Each DAO accessor returns one lazily built instance. When a database file is
 * opened, the delegate either creates the schema or compares each stored table against the
 * expected columns in onValidateSchema, and any mismatch fails the open with an Expected/Found
 * report. This class registers no automatic migrations.
 */
package me.raltatia.dojo2daily.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import me.raltatia.dojo2core.syncroom.PendingOperationDao
import me.raltatia.dojo2core.syncroom.PendingOperationDao_Impl
import kotlin.reflect.KClass

@Suppress("ClassName", "DEPRECATION")
public class DojoDatabase_Impl : DojoDatabase() {
  /**
   * Built on the first call to dailyRitualDao() and reused after that; Kotlin's default
   * synchronized lazy means concurrent first callers get the same instance.
   */
  private val _dailyRitualDao: Lazy<DailyRitualDao> = lazy {
    DailyRitualDao_Impl(this)
  }

  /**
   * Same lazy pattern as the ritual DAO, so every pendingOperationDao() call shares one instance.
   */
  private val _pendingOperationDao: Lazy<PendingOperationDao> = lazy {
    PendingOperationDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 3 plus the identity hash that createAllTables stores in room_master_table; on
    // later opens Room compares the stored hash to detect a schema change made without a version
    // change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "3c85f9d52c7e084072370a0dbd795c69", "ca9fc9573bcc1af2f7a0d5e6f4f5a81b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // date is the only primary key column, so the cache holds at most one JSON body per date.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_ritual_cache` (`date` TEXT NOT NULL, `json` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`date`))")
        // last_error is the only nullable column; because id is the text primary key, a second row
        // with an existing id conflicts with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_operation` (`id` TEXT NOT NULL, `operation` TEXT NOT NULL, `date` TEXT NOT NULL, `payload` TEXT NOT NULL, `status` TEXT NOT NULL, `retries` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `last_error` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row for this id, so recreating the schema overwrites
        // the stored hash instead of adding another row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c85f9d52c7e084072370a0dbd795c69')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // room_master_table is left in place; when the schema is rebuilt, createAllTables rewrites
        // its row.
        connection.execSQL("DROP TABLE IF EXISTS `daily_ritual_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_operation`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // This has to run on every open, otherwise the tracker set up in createInvalidationTracker
        // would not see writes to the two tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes any FTS content-sync triggers before a migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDailyRitualCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A key position of 1 marks date as the first and only key column, and 0 marks a column
        // that is not in the key; the expected values must match what read() reports from the file
        // column by column.
        _columnsDailyRitualCache.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyRitualCache.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyRitualCache.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailyRitualCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyRitualCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailyRitualCache: TableInfo = TableInfo("daily_ritual_cache", _columnsDailyRitualCache, _foreignKeysDailyRitualCache, _indicesDailyRitualCache)
        val _existingDailyRitualCache: TableInfo = read(connection, "daily_ritual_cache")
        // A difference in any column name, type, nullability or key position, or in any foreign
        // key or index, ends validation here with both descriptions, and pending_operation is not
        // checked.
        if (!_infoDailyRitualCache.equals(_existingDailyRitualCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |daily_ritual_cache(me.raltatia.dojo2daily.data.local.DailyRitualCacheEntity).
              | Expected:
              |""".trimMargin() + _infoDailyRitualCache + """
              |
              | Found:
              |""".trimMargin() + _existingDailyRitualCache)
        }
        val _columnsPendingOperation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingOperation.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("retries", TableInfo.Column("retries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingOperation.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false only here, which matches the nullable last_error in the CREATE
        // statement; changing only one of the two makes validation fail.
        _columnsPendingOperation.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingOperation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingOperation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingOperation: TableInfo = TableInfo("pending_operation", _columnsPendingOperation, _foreignKeysPendingOperation, _indicesPendingOperation)
        val _existingPendingOperation: TableInfo = read(connection, "pending_operation")
        if (!_infoPendingOperation.equals(_existingPendingOperation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_operation(me.raltatia.dojo2core.syncroom.PendingOperationEntity).
              | Expected:
              |""".trimMargin() + _infoPendingOperation + """
              |
              | Found:
              |""".trimMargin() + _existingPendingOperation)
        }
        // This line is reached only when both tables match their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // With empty shadow-table and view maps, change notifications come only for these two table
    // names.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "daily_ritual_cache", "pending_operation")
  }

  public override fun clearAllTables(): Unit {
    // Passing false tells Room the tables have no foreign keys, which matches the empty
    // foreign-key sets checked in onValidateSchema.
    super.performClear(false, "daily_ritual_cache", "pending_operation")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports the converter classes it needs, and Room checks them against the converters
    // supplied when the database is built.
    _typeConvertersMap.put(DailyRitualDao::class, DailyRitualDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingOperationDao::class, PendingOperationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list whatever specs are passed in, so no version step is migrated
   * automatically.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the single instance held by the lazy field.
   */
  public override fun dailyRitualDao(): DailyRitualDao = _dailyRitualDao.value

  public override fun pendingOperationDao(): PendingOperationDao = _pendingOperationDao.value
}
