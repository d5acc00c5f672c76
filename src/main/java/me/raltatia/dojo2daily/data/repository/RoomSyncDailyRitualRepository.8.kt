package me.raltatia.dojo2daily.data.repository

import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.TaskDue
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

private const val TAG = "RoomSyncDailyRitualRepository"

// This file shows one part of the repository class that keeps the daily ritual in a local cache
// and sends changes to the server. This part covers reflowing a day, applying rebuilt waypoints,
// and editing or restoring task state.
// Used here, declared in other parts:
//   private suspend fun mutateCacheLogged(label: String, date: LocalDate, transform: (DailyPrepResponse) -> DailyPrepResponse)
//   private suspend fun queueOp(date: String, operation: OperationType, payload: String)
//   private fun restoreTaskPrep(atIndex: Int, id: String, task: TaskDue, prep: DailyPrepResponse): DailyPrepResponse
internal class RoomSyncDailyRitualRepository(
    private val api: RitualApi,
    private val logger: DojoLogger,
    private val clockToday: () -> LocalDate,
    private val scope: CoroutineScope,
) : DailyRitualRepository {

    override suspend fun reflowDay(date: LocalDate): Boolean {
        val dateStr = date.toString()
        // The reflow is sent directly rather than queued, so offline or failed calls return false
        // and nothing is retried later.
        logger.debug(TAG, "reflowDay($dateStr) — direct POST, never queued (B8)")
        val response = try {
            withContext(Dispatchers.IO) { api.reflowDay(dateStr).execute() }
        } catch (e: CancellationException) {
            // Rethrown ahead of the catch-all below so that coroutine cancellation propagates and
            // is never reported as a failed reflow returning false.
            throw e
        } catch (e: IOException) {
            logger.warn(TAG, "reflowDay($dateStr): could not reach the server — ${e.message}")
            return false
        } catch (e: Exception) {
            logger.warn(TAG, "reflowDay($dateStr): unreadable response — ${e.message}")
            return false
        }
        if (!response.isSuccessful) {
            logger.warn(TAG, "reflowDay($dateStr) failed: HTTP ${response.code()}")
            return false
        }
        // A successful status with a null body still counts as failure and leaves the cache
        // unchanged.
        val rebuild = response.body() ?: run {
            logger.warn(
                TAG,
                "reflowDay($dateStr): HTTP ${response.code()} with no body — nothing to apply",
            )
            return false
        }
        applyReflowRebuild(date, rebuild)
        return true
    }

    /**
     * Merges a reflow rebuild into the cached prep: each cached waypoint whose block id
     * was rebuilt takes the rebuilt start, day offset and anchor, and the prep's burn
     * rate is replaced by the rebuild's whole-day value. Cached waypoints without a
     * rebuilt counterpart are left as they are.
     */
    private suspend fun applyReflowRebuild(date: LocalDate, rebuild: WaypointsRebuildResponse) {
        // Rebuilt waypoints without a block id are dropped. With duplicate block ids, toMap keeps
        // the last one.
        val rebuiltByBlockId = rebuild.waypoints
            .mapNotNull { dto -> dto.blockId?.let { it to dto } }
            .toMap()
        // The burn rate is replaced unconditionally, even when no waypoint matched.
        val burnRate = rebuild.burnRate
        logger.debug(
            TAG,
            "reflowDay($date): merging burn_rate=$burnRate over " +
                "${rebuiltByBlockId.size} rebuilt block(s)",
        )
        mutateCacheLogged("reflowDay($date)", date) { prep ->
            prep.copy(
                waypoints = prep.waypoints.map { waypoint ->
                    val rebuilt = waypoint.blockId?.let { rebuiltByBlockId[it] }
                    // Cached waypoints with a null block id never match and always keep their old
                    // values.
                    if (rebuilt == null) {
                        waypoint
                    } else {
                        waypoint.copy(
                            start = rebuilt.start,
                            dayOffset = rebuilt.dayOffset,
                            anchor = rebuilt.anchor,
                            // Keep the cached actual when the rebuild carries none.
                            actualMin = rebuilt.actualMin ?: waypoint.actualMin,
                        )
                    }
                },
                burnRate = burnRate,
            )
        }
    }

    /**
     * The clock-local day that task writes are stamped against.
     */
    private fun taskDate(): LocalDate = clockToday()

    override suspend fun completeTask(id: String) = editTaskState(id, "done")

    override suspend fun dropTask(id: String) = editTaskState(id, "dropped")

    private suspend fun editTaskState(id: String, state: String) {
        // Stamped with today's clock date, not the date of the prep the task was shown in.
        val date = taskDate()
        logger.debug(TAG, "editTaskState($id, state=$state) for $date")
        // Queue the edit, then drop the task from the cached prep.
        queueOp(
            date = date.toString(),
            operation = OperationType.EDIT_TASK,
            payload = buildJsonObject {
                put("task_id", id)
                put("state", state)
            }.toString(),
        )
        // The op is queued before the cache changes, so the server still gets the edit if this
        // cache update finds nothing.
        mutateCacheLogged("editTaskState($id, $state)", date) { prep ->
            val remaining = prep.tasksDue.filterNot { task -> task.id == id }
            // An unchanged size means no cached task had this id.
            if (remaining.size == prep.tasksDue.size) {
                logger.warn(
                    TAG,
                    "editTaskState: no cached task $id on $date — cache unchanged, op still queued",
                )
                prep
            } else {
                prep.copy(tasksDue = remaining)
            }
        }
    }

    override suspend fun restoreTask(task: TaskDue, atIndex: Int) {
        // A restore is queued as an EDIT_TASK that sets the task back to open; a task
        // without a server id cannot be addressed and is skipped.
        val id = task.id ?: run {
            logger.warn(
                TAG,
                "restoreTask('${task.task}') has no server id — nothing to restore, nothing queued",
            )
            return
        }
        val date = taskDate()
        logger.debug(TAG, "restoreTask($id, atIndex=$atIndex) for $date")
        queueOp(
            date = date.toString(),
            operation = OperationType.EDIT_TASK,
            payload = buildJsonObject {
                put("task_id", id)
                put("state", "open")
            }.toString(),
        )
        // Reinsertion at atIndex is left to restoreTaskPrep.
        mutateCacheLogged("restoreTask($id)", date) { prep -> restoreTaskPrep(atIndex, id, task, prep) }
    }

}
