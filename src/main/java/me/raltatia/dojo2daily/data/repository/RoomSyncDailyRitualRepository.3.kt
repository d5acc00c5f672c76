package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

class RoomSyncDailyRitualRepository(
    private val logger: DojoLogger,
) : DailyRitualRepository {

    private val cacheMutex: Mutex = Mutex()

    /**
     * Pure transform used by [commitHabit].
     */
    private fun commitHabitTransform(
        prep: DailyPrepResponse,
        blockId: String,
        text: String,
    ): DailyPrepResponse {
        // An unknown blockId leaves the prep untouched.
        val selectableName = habitNameFor(prep, blockId) ?: return prep
        // A null selectedHabits list is treated as empty.
        val currentHabits = prep.selectedHabits ?: emptyList()
        // An already selected habit returns the prep unchanged, so a repeated commit never adds a
        // second waypoint or duplicate name.
        if (currentHabits.contains(selectableName)) return prep
        val updatedWaypoints = insertHabitWaypoint(prep, selectableName, text, note = null)
        return prep.copy(
            waypoints = updatedWaypoints,
            selectedHabits = currentHabits + selectableName,
        )
    }

    override suspend fun uncommitHabit(
        date: LocalDate,
        blockId: String,
    ) {
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "uncommitHabit($blockId) for $dateStr")
        // The UNCOMMIT op is queued even when the cache update below turns out to be a no-op
        // because the blockId is unknown or the habit is not selected.
        queueOp(
            dateStr,
            OperationType.UNCOMMIT,
            buildJsonObject { put("blockId", blockId) }.toString(),
        )
        mutateCacheLogged("uncommit($blockId)", date) { prep ->
            val selectableName = habitNameFor(prep, blockId) ?: return@mutateCacheLogged prep
            val currentHabits = prep.selectedHabits ?: emptyList()
            if (!currentHabits.contains(selectableName)) return@mutateCacheLogged prep
            prep.copy(
                waypoints = removeHabitWaypoint(prep.waypoints, selectableName),
                selectedHabits = currentHabits - selectableName,
            )
        }
    }

    override suspend fun tickHabit(
        date: LocalDate,
        blockId: String,
    ) {
        val dateStr = date.toString()
        cacheMutex.withLock {
            // The tick is resolved and queued while cacheMutex is held, so the queued ticked value
            // always matches the cache state just written, with no other locked update in between.
            val ticked = resolveTickTargetAndWriteLocked(dateStr, blockId)
            logger.debug("RoomSyncDailyRitualRepository", "tickHabit($blockId) → ticked=$ticked for $dateStr")
            queueOp(
                dateStr,
                OperationType.TICK,
                buildJsonObject {
                    put("blockId", blockId)
                    put("ticked", ticked)
                }.toString(),
            )
        }
    }

    override suspend fun completeHabitInline(
        date: LocalDate,
        blockId: String,
    ) {
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository", "completeHabitInline($blockId) for $dateStr")
        queueOp(
            dateStr,
            OperationType.COMMIT,
            buildJsonObject { put("blockId", blockId) }.toString(),
        )
        // The COMMIT op is queued before this TICK op, and ticked is fixed to true instead of
        // being resolved from the cache as in tickHabit.
        queueOp(
            dateStr,
            OperationType.TICK,
            buildJsonObject {
                put("blockId", blockId)
                put("ticked", true)
            }.toString(),
        )
        mutateCacheLogged("completeHabitInline($blockId)", date) { prep ->
            val selectableName = habitNameFor(prep, blockId) ?: return@mutateCacheLogged prep
            val currentHabits = prep.selectedHabits ?: emptyList()
            val updated1 =
                if (currentHabits.contains(selectableName)) {
                    prep
                } else {
                    prep.copy(selectedHabits = currentHabits + selectableName)
                }
            // The tick is set whether or not the habit was already selected.
            val updatedHabits =
                updated1.habits.map { info ->
                    if (info.blockId == blockId) info.copy(ticked = true) else info
                }
            val updated2 = updated1.copy(habits = updatedHabits)
            // Only structured days place the habit on the waypoint list
            if (updated2.dayMode == "structured") {
                updated2.copy(waypoints = insertHabitWaypoint(updated2, selectableName, null, note = null))
            } else {
                updated2
            }
        }
    }
}
