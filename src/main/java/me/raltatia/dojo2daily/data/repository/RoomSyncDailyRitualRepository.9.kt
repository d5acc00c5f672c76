package me.raltatia.dojo2daily.data.repository

import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionsResponse
import me.raltatia.dojo2daily.data.remote.dto.SweepResponse
import me.raltatia.dojo2daily.data.remote.dto.TriageRequest
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.toDomain
import me.raltatia.dojo2daily.data.remote.mapper.toDto
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.SweepResult
import me.raltatia.dojo2daily.domain.model.TaskDue
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.domain.repository.TaskTriageChange
import retrofit2.Response

/**
 * Task adds and triage go through queueOp under today's date. Sweep and habit definitions call the
 * API directly.
 */
class RoomSyncDailyRitualRepository(
    private val api: RitualApi,
    private val scope: CoroutineScope,
    private val logger: DojoLogger,
) : DailyRitualRepository {

    /**
     * Guards every read and write of cachedHabitDefinitions.
     */
    private val habitDefsMutex = Mutex()

    /**
     * Null means nothing has been fetched successfully yet.
     */
    private var cachedHabitDefinitions: List<HabitDefinition>? = null

    // Inserts the task at the clamped index, unless a task with the same id is already present.
    private fun restoreTaskInPrep(atIndex: Int, id: String, task: TaskDue, prep: DailyPrepResponse): DailyPrepResponse {
        // A duplicate id returns prep unchanged, so restoring the same task twice never inserts it
        // twice.
        if (prep.tasksDue.any { it.id == id }) return prep
        // The index is clamped to the current list. With 3 tasks, atIndex 7 becomes 3 (append) and
        // -2 becomes 0.
        val index = atIndex.coerceIn(0, prep.tasksDue.size)
        val tasks = prep.tasksDue.toMutableList().apply { add(index, task.toDto()) }
        return prep.copy(tasksDue = tasks)
    }

    /**
     * Delegates with no due date and no notes, so neither key appears in the payload.
     */
    override suspend fun addTask(title: String) = addTask(title, due = null, notes = null)

    override suspend fun addTask(title: String, due: LocalDate?, notes: List<String>?) {
        val today = taskDate()
        logger.debug(LOG_TAG, "addTask('$title', due=$due, notes=$notes) for $today")
        queueOp(
            date = today.toString(),
            operation = OperationType.ADD_TASK,
            payload = buildJsonObject {
                put("title", title)
                // Absent optional fields are left out of the payload rather than written as JSON
                // null.
                if (due != null) put("due", due.toString())
                if (notes != null) putJsonArray("notes") { notes.forEach { add(it) } }
            }.toString(),
        )
    }

    override suspend fun triageTasks(changes: List<TaskTriageChange>) {
        val today = taskDate()
        logger.debug(LOG_TAG, "triageTasks(${changes.size} change(s)) for $today")
        queueOp(
            date = today.toString(),
            operation = OperationType.TRIAGE_TASKS,
            payload = wireJson.encodeToString(
                TriageRequest.serializer(),
                TriageRequest(changes.map { it.toDto() }),
            ),
        )
    }

    /**
     * One-shot, direct POST /sweep; never queued in the outbox. A 503 means the server is busy,
     * any other failure is reported as unreachable.
     */
    override suspend fun sweepTasks(): SweepResult {
        logger.debug(LOG_TAG, "sweepTasks() — direct POST, never queued (B8 shape)")
        val response = try {
            withContext(Dispatchers.IO) { api.sweepTasks().execute() }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (transport: IOException) {
            logger.warn(LOG_TAG, "sweepTasks: could not reach the server — ${transport.message}")
            return SweepResult.Unreachable
        } catch (decoding: Exception) {
            logger.warn(LOG_TAG, "sweepTasks: unreadable response — ${decoding.message}")
            return SweepResult.Unreachable
        }
        // Checked before isSuccessful because 503 is also a non-success code and would otherwise
        // fall through to Unreachable.
        if (response.code() == HTTP_SERVICE_UNAVAILABLE) {
            logger.warn(LOG_TAG, "sweepTasks: HTTP $HTTP_SERVICE_UNAVAILABLE — vault lock held")
            return SweepResult.Busy
        }
        if (!response.isSuccessful) {
            logger.warn(LOG_TAG, "sweepTasks failed: HTTP ${response.code()}")
            return SweepResult.Unreachable
        }
        val body = response.body() ?: run {
            logger.warn(LOG_TAG, "sweepTasks: HTTP ${response.code()} with no body — nothing to report")
            return SweepResult.Unreachable
        }
        return SweepResult.Success(body.toDomain())
    }

    /**
     * Habit definitions are fetched directly from the server. Once fetched successfully, they are
     * kept in an in-memory cache; failures are thrown and never cached.
     */
    override suspend fun getHabitDefinitions(): List<HabitDefinition> {
        // The lock is held only to read the cache and is released before the network call. Two
        // callers on a cold cache may both fetch, and the later write wins.
        habitDefsMutex.withLock { cachedHabitDefinitions }?.let { return it }

        logger.debug(LOG_TAG, "getHabitDefinitions() — direct GET, in-memory cache only (v1)")
        val response = try {
            withContext(Dispatchers.IO) { api.getHabitDefinitions().execute() }
        } catch (cancellation: CancellationException) {
            // Rethrown before the generic catch so cancellation is never logged or reported as an
            // unreadable response.
            throw cancellation
        } catch (transport: IOException) {
            logger.warn(LOG_TAG, "getHabitDefinitions: could not reach the server — ${transport.message}")
            throw transport
        } catch (decoding: Exception) {
            logger.warn(LOG_TAG, "getHabitDefinitions: unreadable response — ${decoding.message}")
            throw decoding
        }
        if (!response.isSuccessful) {
            logger.warn(LOG_TAG, "getHabitDefinitions failed: HTTP ${response.code()}")
            throw IOException("getHabitDefinitions failed: HTTP ${response.code()}")
        }
        val body = response.body() ?: run {
            logger.warn(LOG_TAG, "getHabitDefinitions: HTTP ${response.code()} with no body")
            throw IOException("getHabitDefinitions returned HTTP ${response.code()} with no body")
        }
        val definitions = body.toDomain()
        // Reached only after a successful, non-empty response. Every failure path above throws
        // first, so a failure leaves the cache null and the next call retries.
        habitDefsMutex.withLock { cachedHabitDefinitions = definitions }
        return definitions
    }

    private companion object {
        const val LOG_TAG = "RoomSyncDailyRitualRepository"
        const val HTTP_SERVICE_UNAVAILABLE = 503
    }
}
