package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.dto.BlockDefDto
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.toDto
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

class RoomSyncDailyRitualRepository(
    private val logger: DojoLogger,
) : DailyRitualRepository {

    override suspend fun deleteWaypoint(date: LocalDate, blockId: String) {
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "deleteWaypoint($blockId) for $dateStr")

        // The op is queued before the cache is touched, so it is queued even when the waypoint is
        // missing from the cache.
        queueOp(
            date = dateStr,
            operation = OperationType.DELETE_WAYPOINT,
            payload = kotlinx.serialization.json.buildJsonObject {
                put("blockId", blockId)
            }.toString(),
        )

        mutateCacheLogged("deleteWaypoint($blockId)", date) { prep ->
            // Locate the waypoint being removed so its label can be
            // retracted from selectedHabits too.
            val target = prep.waypoints.find { it.blockId == blockId }
            if (target == null) {
                // The waypoint isn't in the cache: leave it unchanged. The op
                // has still been queued above.
                logger.warn(
                    "RoomSyncDailyRitualRepository",
                    "deleteWaypoint blockId=$blockId not found for $dateStr — cache unchanged, op still queued",
                )
                return@mutateCacheLogged prep
            }
            // selectedHabits may hold the label as-is or without its at-time suffix, so both forms
            // are filtered out. Other habits are kept, and a null list becomes empty.
            val strippedLabel = stripAtTime(target.label)
            prep.copy(
                waypoints = prep.waypoints.filter { it.blockId != blockId },
                selectedHabits = prep.selectedHabits.orEmpty()
                    .filterNot { it == target.label || it == strippedLabel },
            )
        }
    }

    override suspend fun addBlock(date: LocalDate, block: BlockDef) {
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "addBlock(${block.label}, ${block.blockId}) for $dateStr")

        // Synthesise the new waypoint locally so it appears in the cache
        // before the op is queued. When no waypoint can be synthesised the
        // cache stays unchanged and the op is still queued.
        mutateCacheLogged("addBlock(${block.blockId})", date) { prep ->
            val newWp = synthesiseBlockWaypoint(block, prep.waypoints)
                ?: return@mutateCacheLogged prep
            // Insert before `end` so the journey stays Start → ... → End.
            val endIdx = prep.waypoints.indexOfFirst { it.type == "end" }
            // With no `end` waypoint the new one is appended. For example, [start, a, end] gives
            // endIdx 2 and becomes [start, a, new, end].
            val insertAt = if (endIdx == -1) prep.waypoints.size else endIdx
            prep.copy(
                waypoints = prep.waypoints.toMutableList().apply {
                    add(insertAt, newWp)
                },
            )
        }

        queueOp(
            date = dateStr,
            operation = OperationType.ADD_BLOCK,
            payload = wireJson.encodeToString(BlockDefDto.serializer(), toDto(block)),
        )
        // This runs only after the op is queued, keyed by the same blockId that was inserted into
        // the cache above.
        watchForRollback(date, block.blockId)
    }

    override suspend fun addAppointment(date: LocalDate, block: BlockDef) {
        val dateStr = date.toString()
        // When a DailyNote is already cached for this date, the appointment
        // goes through addBlock; otherwise a SUBMIT_RITUAL is queued that
        // scaffold-creates the day.
        if (cachedDailyNoteExists(dateStr)) {
            addBlock(date, block)
            return
        }

        logger.debug(
            "RoomSyncDailyRitualRepository",
            "addAppointment scaffold-create(${block.label}, ${block.blockId}) for $dateStr",
        )

        // A scaffold-create carries only the appointment: no mood and no habits.
        val request = RitualSubmission(
            moodLabel = null,
            moodScore = null,
            selectedHabits = emptyList(),
            addBlocks = listOf(block),
        )
        queueOp(
            date = dateStr,
            operation = OperationType.SUBMIT_RITUAL,
            payload = kotlinx.serialization.json.buildJsonObject {
                // The encoded request is stored as a JSON string under "request", not as a nested
                // object, so readers must decode it twice.
                put(
                    "request",
                    wireJson.encodeToString(
                        DailyCompleteRequest.serializer(),
                        toDto(request),
                    ),
                )
            }.toString(),
        )

        // Mark the cached prep as scaffold-pending and insert the new
        // waypoint before `end` when one can be synthesised.
        mutateCacheLogged("addAppointment(${block.blockId})", date) { prep ->
            val newWp = synthesiseBlockWaypoint(block, prep.waypoints)
                ?: return@mutateCacheLogged prep.copy(scaffoldPending = true)
            // scaffoldPending is set on both paths, even when no waypoint is added.
            val endIdx = prep.waypoints.indexOfFirst { it.type == "end" }
            val insertAt = if (endIdx == -1) prep.waypoints.size else endIdx
            prep.copy(
                scaffoldPending = true,
                waypoints = prep.waypoints.toMutableList().apply {
                    add(insertAt, newWp)
                },
            )
        }
    }

    internal companion object {
        // Next stamp from the shared FIFO ordering clock.
        internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

        // Formats a retcon time with RETCON_TIME_FORMAT, lowercased.
        private fun formatRetconTime(t: LocalTime): String {
            // Locale.ROOT keeps the lowercasing the same on every device locale, for example
            // avoiding the Turkish dotless-i mapping.
            return t.format(RETCON_TIME_FORMAT).lowercase(Locale.ROOT)
        }
    }
}
