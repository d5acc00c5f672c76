package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.syncroom.OfflineFirstRepository
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.WaypointDto
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.logic.NormalisedStartAt
import me.raltatia.dojo2daily.domain.logic.normaliseStartAtWithOffset
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.SyncFailure
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

class RoomSyncDailyRitualRepository(
    private val cacheDao: DailyRitualDao,
    /** Drives the rollback watchers. */
    private val syncFailures: SharedFlow<SyncFailure>,
    private val logger: DojoLogger,
    /** Shared offline-first mechanics; here it registers the rollback watchers. */
    private val core: OfflineFirstRepository<LocalDate, DailyPrepResponse>,
) : DailyRitualRepository {

    /**
     * Whether the cached [date]'s response carries a daily note. A cache miss
     * counts as "no note"; an undecodable cache row is treated the same way
     * (and logged).
     */
    private suspend fun cachedDailyNoteExists(date: String): Boolean {
        val cached = cacheDao.get(date)
        if (cached == null) {
            logger.debug(
                "RoomSyncDailyRitualRepository",
                "addAppointment($date): no cached prep — treating as note-less",
            )
            // A missing cache row counts as note-less rather than an error.
            return false
        }
        return try {
            wireJson.decodeFromString(DailyPrepResponse.serializer(), cached.json).dailyNoteExists
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(
                "RoomSyncDailyRitualRepository",
                "addAppointment($date): undecodable cache, treating as note-less: ${e.message}",
            )
            false
        }
    }

    /**
     * Removes the synthesised block waypoint when the matching ADD_BLOCK queue
     * op fails.
     */
    private fun watchForRollback(date: LocalDate, blockId: BlockId) = core.watchForRollback(
        failures = syncFailures,
        date = date,
        matches = { it.opType == OperationType.ADD_BLOCK && it.blockId?.equals(blockId) == true && it.date == date },
        mutation = { prep -> prep.copy(waypoints = prep.waypoints.filterNot { it.blockId == blockId.value }) },
    )

    /**
     * Builds the optimistic waypoint for a newly added block. Returns null when
     * the inherited day offset exceeds the ceiling of 9.
     */
    private fun synthesiseBlockWaypoint(
        block: BlockDef,
        existing: List<WaypointDto>,
    ): WaypointDto? {
        // Canonicalise `start_at` and extract day_offset; a malformed value is
        // kept as-is for both start and anchor.
        val normalised = block.startAt?.let { normaliseStartAtWithOffset(it) }
        val (start, dayOffset, anchor) = when {
            normalised != null -> Triple(normalised.time, normalised.dayOffset, normalised.canonical)
            // A malformed start_at is kept verbatim as both start and anchor, with day offset 0.
            block.startAt != null -> Triple(block.startAt, 0, block.startAt)
            else -> {
                // With no start_at, the block inherits its start and offset from the "end"
                // waypoint, or else from the last "block" waypoint. With neither, it falls back to
                // 09:00 on day offset 0. An inherited time never sets an anchor.
                val lastEnd = existing.firstOrNull { it.type == "end" }
                    ?: existing.lastOrNull { it.type == "block" }
                    ?: return Triple("09:00", 0, null).let { (s, d, a) ->
                        WaypointDto(
                            label = block.label,
                            start = s,
                            dayOffset = d,
                            durationMin = block.durationMin,
                            load = block.load,
                            type = "block",
                            anchor = a,
                            blockId = block.blockId.value,
                            blockType = block.blockType.takeIf { it != "timebox" },
                            description = block.description,
                            travel = block.travel,
                            taskRef = block.taskRef,
                        )
                    }
                // Beyond this ceiling no optimistic row is drawn; the refresh supplies it.
                if (lastEnd.dayOffset > 9) {
                    logger.warn(
                        "RoomSyncDailyRitualRepository",
                        "synthesiseBlockWaypoint(${block.blockId.value}): inherited day_offset=${lastEnd.dayOffset} exceeds the <NDM> ceiling of 9 — skipping the optimistic row; the refresh will supply it",
                    )
                    // Returning null draws no optimistic row. With an inherited offset of 10 the
                    // row is skipped, while 9 is still drawn at offset 9.
                    return null
                }
                Triple(lastEnd.start, lastEnd.dayOffset, null)
            }
        }
        // A "timebox" blockType is stored as null, both here and in the fallback row.
        return WaypointDto(
            label = block.label,
            start = start,
            dayOffset = dayOffset,
            durationMin = block.durationMin,
            load = block.load,
            type = "block",
            anchor = anchor,
            blockId = block.blockId.value,
            blockType = block.blockType.takeIf { it != "timebox" },
            description = block.description,
            travel = block.travel,
            taskRef = block.taskRef,
        )
    }

    /**
     * Re-edit a ritual block in three steps:
     *   1. queue the EDIT_BLOCK op (durable intent),
     *   2. patch the cache so the row reflects the change instantly,
     *   3. register a rollback watcher to revert if the op fails.
     */
    override suspend fun editBlock(date: LocalDate, blockId: BlockId, changes: BlockEditChanges) {
        // LocalDate.toString gives ISO-8601 yyyy-MM-dd, which is used as the queue key.
        val dateStr = date.toString()

        // Canonicalise start_at: null = unchanged, "" = explicit clear, a
        // malformed value is logged and omitted from the change set.
        val normalised: NormalisedStartAt? = changes.startAt?.takeIf { it.isNotEmpty() }?.let { raw ->
            normaliseStartAtWithOffset(raw) ?: run {
                logger.warn(
                    "RoomSyncDailyRitualRepository",
                    "editBlock(${blockId.value}): malformed start_at '$raw' — omitted from the change set",
                )
                null
            }
        }
        // Malformed input falls through to normalised?.canonical, which is null, so it is dropped
        // from both the payload and the patch.
        val canonicalStartAt: String? = when {
            changes.startAt == null -> null
            // An explicit clear is sent as "startAt": "" on the wire; null sends no key at all.
            changes.startAt.isEmpty() -> ""
            else -> normalised?.canonical
        }

        logger.debug("RoomSyncDailyRitualRepository", "editBlock(${blockId.value}, changes=$changes) for $dateStr")
        // Wire build: each non-null change becomes a key on the payload; absent
        // fields are absent on the wire.
        val payload = buildJsonObject {
            // blockId is always present, while every other key appears only when changed.
            put("blockId", blockId.value)
            changes.label?.let { put("label", it) }
            changes.blockType?.let { put("blockType", it) }
            canonicalStartAt?.let { put("startAt", it) }
            changes.durationMin?.let { put("durationMin", it) }
            changes.load?.let { put("load", it) }
            changes.description?.let { put("description", it) }
            changes.travel?.let { put("travel", it) }
        }.toString()
        // The op is queued before the cache is patched, so the durable intent exists even if the
        // cache mutation fails.
        queueOp(dateStr, OperationType.EDIT_BLOCK, payload)

        // Optimistic cache patch — only touch the block whose blockId matches,
        // and snapshot the pre-patch row for the rollback watcher.
        var previous: WaypointDto? = null
        mutateCacheLogged("editBlock(${blockId.value})", date) { prep ->
            val target = prep.waypoints.firstOrNull { it.blockId == blockId.value } ?: return@mutateCacheLogged prep
            // Captured before the copy so the watcher can restore the exact pre-edit row.
            previous = target
            prep.copy(
                waypoints = prep.waypoints.map { wp ->
                    if (wp.blockId != blockId.value) wp else wp.copy(
                        label = changes.label ?: wp.label,
                        start = normalised?.time ?: wp.start,
                        dayOffset = when {
                            // Both an unchanged and a malformed start_at leave canonicalStartAt
                            // null, so the stored offset is kept in either case.
                            canonicalStartAt == null -> wp.dayOffset
                            // A non-null canonicalStartAt with a null normalised value can only be
                            // the explicit clear "", because a malformed value already collapsed
                            // canonicalStartAt to null; a cleared start resets the offset to 0.
                            normalised == null -> 0
                            else -> normalised.dayOffset
                        },
                        durationMin = changes.durationMin ?: wp.durationMin,
                        load = changes.load ?: wp.load,
                        blockType = changes.blockType ?: wp.blockType,
                        description = when (val d = changes.description) {
                            // For description, null keeps the old text and "" clears it to null.
                            null -> wp.description
                            "" -> null
                            else -> d
                        },
                        travel = changes.travel ?: wp.travel,
                        anchor = when (canonicalStartAt) {
                            // The anchor follows start_at: unchanged keeps it, "" clears it, and
                            // any other value becomes the canonical form.
                            null -> wp.anchor
                            "" -> null
                            else -> canonicalStartAt
                        },
                    )
                },
            )
        }

        // Only watch when the cache held a matching row; otherwise nothing was
        // shown, so there is nothing to revert.
        previous?.let { watchForEditBlockRollback(date, blockId, it) }
    }

    /**
     * Restores the pre-edit row when the matching EDIT_BLOCK queue op fails.
     */
    private fun watchForEditBlockRollback(
        date: LocalDate,
        blockId: BlockId,
        snapshot: WaypointDto,
    ) = core.watchForRollback(
        failures = syncFailures,
        date = date,
        matches = { it.opType == OperationType.EDIT_BLOCK && it.blockId?.equals(blockId) == true && it.date == date },
        mutation = { prep -> prep.copy(waypoints = prep.waypoints.map { if (it.blockId == blockId.value) snapshot else it }) },
    )

    companion object {
        internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

        // Lower-cased wire form of a LocalTime.
        private fun formatRetconTime(time: LocalTime): String =
            time.format(RETCON_TIME_FORMAT).lowercase(Locale.ROOT)
    }
}
