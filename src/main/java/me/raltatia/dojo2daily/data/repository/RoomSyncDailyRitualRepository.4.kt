package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

/**
 * Offline-first implementation of [DailyRitualRepository].
 *
 * Every mutation buffers to the outbound queue first and only then mutates the cache
 * (logged on the shared [logger], same label scheme).
 */
class RoomSyncDailyRitualRepository(
  private val logger: DojoLogger,
) : DailyRitualRepository {

  override suspend fun retconHabit(date: LocalDate, blockId: String, completedAt: LocalTime?) {
    // LocalDate.toString() gives the ISO yyyy-MM-dd form, which both the queued op and the log
    // use.
    val dateStr = date.toString()
    val completedStr = completedAt?.formatRetconTime()
    logger.debug("RoomSyncDailyRitualRepository", "retconHabit($blockId, completedAt=$completedStr) for $dateStr")
    queueOp(dateStr, OperationType.RETCON, buildJsonObject {
      put("blockId", blockId)
      // With no completion time the key is left out of the payload rather than sent as null.
      if (completedStr != null) put("completedAt", completedStr)
    }.toString())
    mutateCacheLogged("retcon($blockId)", date) { cached ->
      val updatedHabits = cached.habits.map {
        if (it.blockId == blockId) it.copy(completed = true, retconned = true) else it
      }
      // A null name skips the waypoint even when a completion time is given.
      val name = habitNameFor(cached, blockId)
      // With a set completion time on a structured day, the habit is also logged as a
      // waypoint at that minute of the day.
      val waypoints = if (completedAt != null && cached.dayMode == "structured" && name != null) {
        // The copy carrying updatedHabits is passed so the inserted waypoint sees the habit
        // already completed, e.g. 07:30 becomes minute 450 (7 * 60 + 30).
        insertHabitWaypoint(
          cached.copy(habits = updatedHabits), name, null,
          completedAt.hour * 60 + completedAt.minute,
        )
      } else {
        cached.waypoints
      }
      cached.copy(habits = updatedHabits, waypoints = waypoints)
    }
  }

  override suspend fun undoRetconHabit(date: LocalDate, blockId: String) {
    val dateStr = date.toString()
    logger.debug("RoomSyncDailyRitualRepository", "undoRetconHabit($blockId) for $dateStr")
    queueOp(dateStr, OperationType.UNDO_RETCON, buildJsonObject {
      put("blockId", blockId)
    }.toString())
    mutateCacheLogged("undoRetcon($blockId)", date) { cached ->
      val habits = cached.habits.map {
        // The retconned flag is reset to null, not false.
        if (it.blockId == blockId) it.copy(completed = false, retconned = null) else it
      }
      cached.copy(habits = habits)
    }
  }

  override suspend fun retconBlock(date: LocalDate, blockId: String, completedAt: LocalTime) {
    val dateStr = date.toString()
    val completedStr = completedAt.formatRetconTime()
    logger.debug("RoomSyncDailyRitualRepository", "retconBlock($blockId, $completedStr) for $dateStr")
    queueOp(dateStr, OperationType.RETCON_BLOCK, buildJsonObject {
      put("blockId", blockId)
      put("completedAt", completedStr)
    }.toString())
    mutateCacheLogged("retconBlock($blockId)", date) { cached ->
      val waypoints = cached.waypoints.map {
        // Only waypoints are touched here, so habits sharing this blockId keep their state.
        if (it.blockId == blockId) it.copy(completed = true, retconned = true) else it
      }
      cached.copy(waypoints = waypoints)
    }
  }

  override suspend fun undoRetconBlock(date: LocalDate, blockId: String) {
    val dateStr = date.toString()
    logger.debug("RoomSyncDailyRitualRepository", "undoRetconBlock($blockId) for $dateStr")
    queueOp(dateStr, OperationType.UNDO_RETCON_BLOCK, buildJsonObject {
      put("blockId", blockId)
    }.toString())
    mutateCacheLogged("undoRetconBlock($blockId)", date) { cached ->
      val waypoints = cached.waypoints.map { waypoint ->
        if (waypoint.blockId != blockId) return@map waypoint
        // Waypoints with an actualMinute are mapped to null here and dropped by filterNotNull
        // below.
        if (waypoint.actualMinute != null) {
          // An instant-log marker is removed from the cache instead of being un-completed.
          return@map null
        }
        waypoint.copy(
          completed = false,
          // An undo also clears the backfill payload.
          confidence = null, positive = null, note = null,
        )
      }.filterNotNull()
      cached.copy(waypoints = waypoints)
    }
  }

  companion object {
    internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

    /**
     * Lowercasing with Locale.ROOT keeps the queued text the same whatever the device locale is.
     */
    private fun LocalTime.formatRetconTime(): String =
      format(RETCON_TIME_FORMAT).lowercase(Locale.ROOT)
  }

}
