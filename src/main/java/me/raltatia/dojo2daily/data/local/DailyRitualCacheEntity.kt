package me.raltatia.dojo2daily.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Zwischengespeicherter Morgen-Briefing-Wire-Payload fuer ein Today-Datum. */
@Entity(tableName = "daily_ritual_cache")
data class DailyRitualCacheEntity(
    @PrimaryKey val date: String,
    val json: String,
    val fetchedAt: Long,
)
