/*
 * Declares the app's Room database, which holds the briefing cache and the pending-operation
 * queue, with a data-keeping path only from version 2 to 3.
 */
package me.raltatia.dojo2daily.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import me.raltatia.dojo2core.syncroom.PendingOperationConverters
import me.raltatia.dojo2core.syncroom.PendingOperationDao
import me.raltatia.dojo2core.syncroom.PendingOperationEntity

/** App-lokale SQLite-Datenbank: Offline-Queue + Morgen-Briefing-Cache. */
@Database(
    entities = [DailyRitualCacheEntity::class, PendingOperationEntity::class],
    version = 3,
    exportSchema = true,
)
@TypeConverters(PendingOperationConverters::class)
abstract class DojoDatabase : RoomDatabase() {
    abstract fun dailyRitualDao(): DailyRitualDao

    abstract fun pendingOperationDao(): PendingOperationDao

    companion object {
        /** v2 -> v3: additive `last_error`-Spalte in `pending_operation`. */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            // Nullable TEXT with no default, so existing rows get NULL and keep their other data.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pending_operation ADD COLUMN last_error TEXT")
            }
        }

        /**
         * Opens dojo.db. Only 2 to 3 keeps data; any other version change without a migration
         * drops all tables and rebuilds them, which loses cached briefings and queued operations.
         */
        fun create(context: Context): DojoDatabase = Room.databaseBuilder(context, DojoDatabase::class.java, "dojo.db")
            .addMigrations(MIGRATION_2_3)
            // Ohne passende Migration werden alle Tabellen verworfen und neu angelegt.
            .fallbackToDestructiveMigration(true)
            .build()
    }
}
