package me.raltatia.dojo2daily.data.repository

import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.CancellationException
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitInfoDto
import me.raltatia.dojo2daily.data.remote.dto.WaypointDto
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.domain.label.extractAtTime
import me.raltatia.dojo2daily.domain.label.newBlockId
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.logic.normaliseStartAtWithOffset
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

class RoomSyncDailyRitualRepository(
    private val cacheDao: DailyRitualDao,
    private val logger: DojoLogger,
) : DailyRitualRepository {

    /**
     * Flips the ticked flag of the habit with this blockId in the cached day and returns the new
     * value. If there is no cached entity, it returns true and writes nothing.
     */
    private suspend fun resolveTickTargetAndWriteLocked(date: String, blockId: String): Boolean {
        val existing = cacheDao.get(date)
            ?: run {
                logger.debug("RoomSyncDailyRitualRepository", "tick($date): no cached entity — target defaults to true, write skipped")
                return true
            }
        val response: DailyPrepResponse = try {
            wireJson.decodeFromString(DailyPrepResponse.serializer(), existing.json)
        } catch (e: CancellationException) {
            throw e
        } catch (T: Exception) {
            logger.warn("RoomSyncDailyRitualRepository", "tick($date, $blockId): undecodable cache, assuming false: ${T.message}")
            return true
        }
        // A habit missing from the cache counts as unticked, so its target becomes true.
        val current: Boolean = response.habits.firstOrNull { it.blockId == blockId }?.ticked ?: false
        val target: Boolean = !current
        // A failed write is only logged. The caller still gets the flipped target.
        try {
            val updatedResponse = response.copy(
                habits = response.habits.map { h ->
                    if (h.blockId == blockId) h.copy(ticked = target) else h
                },
            )
            cacheDao.upsert(
                existing.copy(
                    json = wireJson.encodeToString(DailyPrepResponse.serializer(), updatedResponse),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            logger.error("RoomSyncDailyRitualRepository", "Optimistic tick write failed for $blockId on $date", t)
        }
        return target
    }

    private fun habitNameFor(response: DailyPrepResponse, blockId: String): String? {
        val name: String? = response.habits.firstOrNull { it.blockId == blockId }?.name
        if (name == null) {
            logger.warn("RoomSyncDailyRitualRepository", "habitNameFor: no cached habit for id $blockId — optimistic step skipped")
        }
        return name
    }

    /** Parse `"HH:mm"` into minutes-since-midnight, or null when the string is malformed or
     *  out of range. Does NOT normalise — offset strings such as `"HH:mm+N"` fail integer-parse here.
     */
    private fun parseHhmm(s: String): Int? {
        val parts = s.split(":")
        if (parts.size != 2) {
            return null
        }
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // Example: "07:30" gives 450; "24:00" and "7:60" give null.
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    private fun insertHabitWaypoint(
        response: DailyPrepResponse,
        habitName: String,
        text: String?,
        completedAtMinutes: Int? = null,
        blockId: String? = null,
    ): List<WaypointDto> {
        // Only a structured day gets an inserted block. Other day modes get their waypoints back
        // unchanged.
        if (response.dayMode != "structured") {
            return response.waypoints
        }

        val displayLabel = text ?: habitName
        // A block whose label matches is already present, so nothing is added twice.
        if (response.waypoints.any { wp -> wp.type == "block" && wp.label == displayLabel }) {
            return response.waypoints
        }

        val habit: HabitInfoDto? = response.habits.firstOrNull { it.name == habitName }
        if (habit == null) {
            logger.warn("RoomSyncDailyRitualRepository", "Habit '$habitName' not in cache — skipping optimistic waypoint insert")
            return response.waypoints
        }

        val anchorStr: String? = extractAtTime(displayLabel)
        val norm = anchorStr?.let { normaliseStartAtWithOffset(it) }

        // A completion time takes precedence over the label's "@time" anchor. For example, 545
        // minutes formats as "09:05".
        val effectiveAnchorStr: String? = completedAtMinutes?.let { minutes ->
            String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)
        } ?: norm?.time

        val newWaypoint = WaypointDto(
            label = displayLabel,
            start = completedAtMinutes?.let { minutes ->
                String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)
            } ?: norm?.time ?: "09:00",
            durationMin = habit.durationHint ?: 30,
            startOffsetDays = if (completedAtMinutes == null) (norm?.dayOffset ?: 0) else 0,
            type = "block",
            load = habit.load ?: "medium",
            reactive = if (completedAtMinutes != null) true else null,
            retconned = if (completedAtMinutes != null) true else null,
            startAt = anchorStr,
            blockId = blockId ?: newBlockId(),
        )

        return if (effectiveAnchorStr != null) {
            val newMinutes = parseHhmm(effectiveAnchorStr)
                ?: run {
                    logger.warn("RoomSyncDailyRitualRepository", "Malformed waypoint start: '$effectiveAnchorStr' — skipping optimistic insert")
                    return response.waypoints
                }
            // Inserts before the first waypoint that starts later; waypoints with unparseable
            // starts are never chosen. The index is capped so the block never lands after trailing
            // "end" waypoints. Example: starts 08:00, 10:00, then end, and a new 09:30 block gives
            // index 1. A new 23:00 block finds no later start, so it gets size 3, capped to 2.
            val insertIdx = response.waypoints.indexOfFirst { wp ->
                val wpStart = parseHhmm(wp.start)
                wpStart != null && newMinutes < wpStart
            }.let { if (it == -1) response.waypoints.size else it }.coerceAtMost(
                maximumValue = response.waypoints.indexOfLast { it.type != "end" }.let {
                    if (it == -1) response.waypoints.size else it + 1
                },
            )
            response.waypoints.toMutableList().also { it.add(index = insertIdx, element = newWaypoint) }
        } else {
            // No anchor: append after the last non-"end" waypoint, starting when that one ends.
            val insertIdx = response.waypoints.indexOfLast { it.type != "end" }
                .let { if (it == -1) 0 else it + 1 }
            // Example: the last real waypoint starts at 10:00 and runs 45 minutes, so the new
            // block starts at "10:45". A missing duration counts as 0.
            val endTime = response.waypoints.lastOrNull { it.type != "end" }
                ?.let { lastReal ->
                    val start = parseHhmm(lastReal.start)
                        ?: run {
                            logger.warn("RoomSyncDailyRitualRepository", "Malformed waypoint start: '${lastReal.start}' — skipping optimistic insert")
                            return response.waypoints
                        }
                    val total = start + (lastReal.durationMin ?: 0)
                    val h = total / 60
                    val m = total % 60
                    String.format(Locale.ROOT, "%02d:%02d", h, m)
                } ?: newWaypoint.start

            response.waypoints.toMutableList().also {
                it.add(index = insertIdx, element = newWaypoint.copy(start = endTime))
            }
        }
    }

    private fun removeHabitWaypoint(waypoints: List<WaypointDto>, habitName: String): List<WaypointDto> {
        // A block matches by its exact label or by its label with the "@time" anchor stripped.
        val after = waypoints.filterNot { wp ->
            wp.type == "block" && (wp.label == habitName || stripAtTime(wp.label) == habitName)
        }
        // An unchanged size means no block matched, so nothing was removed.
        if (after.size == waypoints.size) {
            logger.warn("RoomSyncDailyRitualRepository", "removeHabitWaypoint: no waypoint matching '$habitName' — optimistic remove no-op")
        }
        return after
    }

    companion object {
        internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

        private fun LocalTime.formatRetconTime(): String = this.format(RETCON_TIME_FORMAT).lowercase(Locale.ROOT)
    }
}
