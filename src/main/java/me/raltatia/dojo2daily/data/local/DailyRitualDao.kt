/*
 * Room access to the daily_ritual_cache table, where date is the primary key, so every query by
 * date matches at most one row.
 */
package me.raltatia.dojo2daily.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyRitualDao {
    @Upsert
    suspend fun upsert(entity: DailyRitualCacheEntity)

    /**
     * Emits null while no row exists for date, and emits again after each write to the table.
     */
    @Query("SELECT * FROM daily_ritual_cache WHERE date = :date")
    fun observe(date: String): Flow<DailyRitualCacheEntity?>

    @Query("SELECT * FROM daily_ritual_cache WHERE date = :date")
    suspend fun get(date: String): DailyRitualCacheEntity?

    @Query("DELETE FROM daily_ritual_cache WHERE date = :date")
    suspend fun delete(date: String)

    @Query("DELETE FROM daily_ritual_cache")
    suspend fun clear()
}
