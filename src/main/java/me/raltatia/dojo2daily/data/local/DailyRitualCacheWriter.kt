package me.raltatia.dojo2daily.data.local

import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.wireJson

/**
 * Seedet das lokale Morgen-Briefing-Cache direkt mit einem *frischen* Online-Prep.
 *
 * Der Payload wird mit der gemeinsamen [wireJson]-Konfiguration kodiert und per
 * Upsert unter [date] abgelegt.
 */
suspend fun cachePrep(dao: DailyRitualDao, date: String, body: DailyPrepResponse, fetchedAt: Long = System.currentTimeMillis()) = dao.upsert(
    DailyRitualCacheEntity(
        date = date,
        json = wireJson.encodeToString(DailyPrepResponse.serializer(), body),
        fetchedAt = fetchedAt,
    ),
)
