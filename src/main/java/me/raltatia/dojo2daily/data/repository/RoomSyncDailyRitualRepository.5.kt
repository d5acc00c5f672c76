package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.WaypointDto
import me.raltatia.dojo2daily.domain.label.extractAtTime
import me.raltatia.dojo2daily.domain.logic.NormalisedStartAt
import me.raltatia.dojo2daily.domain.logic.normaliseStartAtWithOffset
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

// Block and waypoint mutators: each logs the operation, queues it and updates the
// cached daily prep.
class RoomSyncDailyRitualRepository(
    private val logger: DojoLogger,
) : DailyRitualRepository {

    // ── Block actions ─────────────────────────────────────────────────────────

    /**
     * Queues a load cycle op and optimistically updates the block's load field in the cache.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block ID whose load is being cycled.
     * @param load    The new load value to apply optimistically.
     */
    override suspend fun cycleBlockLoad(date: LocalDate, blockId: String, load: String) {
        // LocalDate.toString gives ISO-8601 yyyy-MM-dd. The same string keys both the queued op
        // and the log line.
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "cycleBlockLoad($blockId, $load) for $dateStr")
        // The payload is the JSON text of an object holding blockId and load. The JSON builder
        // escapes quotes inside the strings.
        queueOp(
            date      = dateStr,
            operation = OperationType.CYCLE_BLOCK_LOAD,
            payload   = buildJsonObject { put("blockId", blockId); put("load", load) }.toString(),
        )
        // Every waypoint with this blockId gets the same load. Others are returned as they are.
        mutateCacheLogged("cycleBlockLoad($blockId)", date) { prep ->
            prep.copy(waypoints = prep.waypoints.map { wp ->
                if (wp.blockId == blockId) wp.copy(load = load) else wp
            })
        }
    }

    /**
     * Queues a block completion op and optimistically marks the block done in the cache.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block ID to mark complete.
     */
    override suspend fun completeBlock(date: LocalDate, blockId: String) {
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "completeBlock($blockId) for $dateStr")
        queueOp(
            date      = dateStr,
            operation = OperationType.COMPLETE_BLOCK,
            payload   = buildJsonObject { put("blockId", blockId) }.toString(),
        )
        // Sets done to a fixed value, so repeating the call leaves the cache in the same state.
        mutateCacheLogged("completeBlock($blockId)", date) { prep ->
            prep.copy(waypoints = prep.waypoints.map { wp ->
                if (wp.blockId == blockId) wp.copy(done = true) else wp
            })
        }
    }

    /**
     * Queues an undo block completion op and optimistically marks the block not-done in the cache.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block ID whose done flag is being cleared.
     */
    override suspend fun undoCompleteBlock(date: LocalDate, blockId: String) {
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "undoCompleteBlock($blockId) for $dateStr")
        queueOp(
            date      = dateStr,
            operation = OperationType.UNDO_COMPLETE_BLOCK,
            payload   = buildJsonObject { put("blockId", blockId) }.toString(),
        )
        // Sets done to a fixed value, so repeating the call leaves the cache in the same state.
        mutateCacheLogged("undoCompleteBlock($blockId)", date) { prep ->
            prep.copy(waypoints = prep.waypoints.map { wp ->
                if (wp.blockId == blockId) wp.copy(done = false) else wp
            })
        }
    }

    /**
     * Queues an edit waypoint op and optimistically updates the text in the cache.
     *
     * If the new text carries a time anchor, block waypoints also take their start time and
     * day offset from it; the anchor itself (or null) is stored as the start label.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block id of the waypoint being edited.
     * @param text    The new waypoint label text.
     */
    override suspend fun editWaypoint(date: LocalDate, blockId: String, text: String) {
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "editWaypoint($blockId, text='$text') for $dateStr")
        queueOp(
            date      = dateStr,
            operation = OperationType.EDIT_WAYPOINT,
            payload   = buildJsonObject { put("blockId", blockId); put("text", text) }.toString(),
        )
        // Every waypoint sharing blockId is updated, not just the first. Waypoints with other
        // block ids pass through unchanged.
        mutateCacheLogged("editWaypoint($blockId)", date) { prep ->
            val newAnchor = extractAtTime(text)
            val anchorSplit: NormalisedStartAt? = newAnchor?.let { normaliseStartAtWithOffset(it) }
            prep.copy(waypoints = prep.waypoints.map { wp: WaypointDto ->
                if (wp.blockId != blockId) return@map wp
                // Only waypoints of type "block" take start and dayOffset from the anchor. Other
                // types keep theirs. When useAnchor is true, anchorSplit is non-null, which is
                // what the !! operators below rely on.
                val useAnchor = anchorSplit != null && wp.type == "block"
                // startLabel is set for every matching waypoint, whatever its type. Text without a
                // time anchor clears it to null.
                wp.copy(
                    label = text,
                    start = if (useAnchor) anchorSplit!!.time else wp.start,
                    dayOffset = if (useAnchor) anchorSplit!!.dayOffset else wp.dayOffset,
                    startLabel = newAnchor,
                )
            })
        }
    }

}
