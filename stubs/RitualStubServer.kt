// A stand-in for the ritual server (the vault API under api/vault/v1/…), which can't be had here.
// It keeps day notes, tasks, habit definitions and reflections in memory, does the real work of
// each endpoint the app calls, and speaks the app's own wire DTOs through wireJson. HTTP is done by
// okhttp's MockWebServer with a Dispatcher. Run it alone with the README's command, or start it
// in-process with RitualStubServer(key).start().
package stubs

import java.io.File
import java.net.InetAddress
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import me.raltatia.dojo2daily.data.remote.dto.BacklogTaskDto
import me.raltatia.dojo2daily.data.remote.dto.BlockDefDto
import me.raltatia.dojo2daily.data.remote.dto.BlockEditRequest
import me.raltatia.dojo2daily.data.remote.dto.BlockLoadRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteResponse
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.DailyResetResponse
import me.raltatia.dojo2daily.data.remote.dto.EnergyUpdateRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitCommitResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitDefCreateRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitDefEditRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionDto
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionsResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitInfoDto
import me.raltatia.dojo2daily.data.remote.dto.HabitTickRequest
import me.raltatia.dojo2daily.data.remote.dto.HabitTickResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitUrgencyDto
import me.raltatia.dojo2daily.data.remote.dto.HealthResponse
import me.raltatia.dojo2daily.data.remote.dto.IntentionUpdateRequest
import me.raltatia.dojo2daily.data.remote.dto.IntentionUpdateResponse
import me.raltatia.dojo2daily.data.remote.dto.KagamiCheckinResponseDto
import me.raltatia.dojo2daily.data.remote.dto.ModeSwitchRequest
import me.raltatia.dojo2daily.data.remote.dto.ModeSwitchResponse
import me.raltatia.dojo2daily.data.remote.dto.ReflectCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.ReflectCompleteResponse
import me.raltatia.dojo2daily.data.remote.dto.ReflectPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.SweepResponse
import me.raltatia.dojo2daily.data.remote.dto.TaskChangeDto
import me.raltatia.dojo2daily.data.remote.dto.TaskCreateRequest
import me.raltatia.dojo2daily.data.remote.dto.TaskCreateResponse
import me.raltatia.dojo2daily.data.remote.dto.TaskDueDto
import me.raltatia.dojo2daily.data.remote.dto.TaskPatchRequest
import me.raltatia.dojo2daily.data.remote.dto.TaskSectionDto
import me.raltatia.dojo2daily.data.remote.dto.TaskStatusDto
import me.raltatia.dojo2daily.data.remote.dto.TasksResponse
import me.raltatia.dojo2daily.data.remote.dto.TriageRequest
import me.raltatia.dojo2daily.data.remote.dto.TriageResponse
import me.raltatia.dojo2daily.data.remote.dto.WaypointDto
import me.raltatia.dojo2daily.data.remote.dto.WaypointEditRequest
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.data.remote.dto.WeeklyReflectRequest
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** The seed file's shape: habit definitions and tasks (a `due` of "today" means the start day). */
@Serializable
private data class Seed(val definitions: List<HabitDefinitionDto> = emptyList(), val tasks: List<BacklogTaskDto> = emptyList())

/** One day's note and the marks made on it. */
private class Day(val date: LocalDate) {
    var noteExists = false
    var dayMode: String? = null
    var kagami: KagamiCheckinResponseDto? = null
    var intention: String? = null
    var selectedHabits: MutableList<String>? = null
    val waypoints = mutableListOf<WaypointDto>()
    val ticked = mutableMapOf<String, Boolean>()
    val retconned = mutableSetOf<String>()
    val energy = mutableMapOf<String, String>()
    var reflection: ReflectCompleteRequest? = null
}

private class HttpFailure(val code: Int, val detail: String) : Exception(detail)

class RitualStubServer(
    private val apiKey: String,
    seedFile: File = File("stubs/seed.json"),
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    private val server = MockWebServer()
    private val days = mutableMapOf<LocalDate, Day>()
    private val definitions = mutableListOf<HabitDefinitionDto>()
    private val tasks = mutableListOf<BacklogTaskDto>()
    private val weeklies = mutableMapOf<LocalDate, WeeklyReflectRequest>()
    private var nextTaskId = 1

    /** While true the vault is locked, as during another writer's run: a sweep answers 503. */
    @Volatile var locked: Boolean = false

    init {
        if (seedFile.exists()) {
            val seed = wireJson.decodeFromString(Seed.serializer(), seedFile.readText())
            definitions += seed.definitions
            // A task without an id stays without one until a sweep assigns it, as in an older vault.
            seed.tasks.forEach { t -> tasks += t.copy(due = t.due?.let { if (it == "today") today().toString() else it }) }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@RitualStubServer) { handle(request) }
        }
    }

    /** Starts on 127.0.0.1 at [port] (0 = a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    // ── State read by the app's tests ────────────────────────────────────────

    /** The day document as GET would answer it. */
    @Synchronized fun dayDocument(date: LocalDate): DailyPrepResponse = prep(day(date))

    /** The energy noted after a block. */
    @Synchronized fun energyAfter(date: LocalDate, blockId: String): String? = days[date]?.energy?.get(blockId)

    @Synchronized fun taskList(): List<BacklogTaskDto> = tasks.toList()

    @Synchronized fun habitDefinitions(): List<HabitDefinitionDto> = definitions.toList()

    @Synchronized fun reflectionOn(date: LocalDate): ReflectCompleteRequest? = days[date]?.reflection

    @Synchronized fun weeklyReflection(weekOf: LocalDate): WeeklyReflectRequest? = weeklies[weekStart(weekOf)]

    // ── Routing ──────────────────────────────────────────────────────────────

    private fun handle(request: RecordedRequest): MockResponse {
        val url: HttpUrl = request.requestUrl ?: return error(400, "Bad request")
        val path = url.encodedPath.removePrefix("/api/vault/v1/")
        if (path == "health" && request.method == "GET") return ok(HealthResponse.serializer(), HealthResponse("ok"))
        if (request.getHeader("X-API-Key") != apiKey) return error(401, "Invalid API key")
        val body = request.body.readUtf8()
        val date = url.queryParameter("date")?.let { LocalDate.parse(it) } ?: today()
        val parts = path.split("/")
        return try {
            route(request.method!!, parts, url, body, date)
        } catch (e: HttpFailure) {
            error(e.code, e.detail)
        } catch (e: kotlinx.serialization.SerializationException) {
            error(422, "Unreadable body: ${e.message}")
        }
    }

    private fun route(method: String, p: List<String>, url: HttpUrl, body: String, date: LocalDate): MockResponse {
        val day = day(date)
        val daily = p.size >= 2 && p[0] == "ritual-prepare" && p[1] == "daily"
        return when {
            daily && p.size == 2 && method == "GET" -> ok(DailyPrepResponse.serializer(), prep(day))
            daily && p.size == 2 && method == "POST" -> completeDaily(day, decode(DailyCompleteRequest.serializer(), body))
            daily && p.size == 2 && method == "DELETE" -> resetDaily(day)
            daily && p.getOrNull(2) == "intention" && method == "PUT" -> {
                day.intention = decode(IntentionUpdateRequest.serializer(), body).intention
                ok(IntentionUpdateResponse.serializer(), IntentionUpdateResponse(day.intention!!))
            }
            daily && p.getOrNull(2) == "mode" && method == "PUT" -> {
                day.dayMode = decode(ModeSwitchRequest.serializer(), body).dayMode
                ok(ModeSwitchResponse.serializer(), ModeSwitchResponse(day.dayMode!!))
            }
            daily && p.getOrNull(2) == "reflow" && method == "POST" -> { layout(day); rebuild(day) }
            daily && p.getOrNull(2) == "blocks" && method == "POST" -> addBlock(day, decode(BlockDefDto.serializer(), body))
            daily && p.getOrNull(2) == "waypoint-by-id" -> waypointById(method, day, p[3], body)
            daily && p.getOrNull(2) == "block-by-id" -> blockById(method, day, p[3], p.getOrNull(4), url, body)
            daily && p.getOrNull(2) == "habit-by-id" -> habitById(method, day, p[3], p.getOrNull(4), url, body)
            p == listOf("tasks") && method == "GET" -> ok(TasksResponse.serializer(), TasksResponse(sections()))
            p == listOf("tasks") && method == "POST" -> createTask(decode(TaskCreateRequest.serializer(), body))
            p == listOf("tasks", "triage") && method == "POST" -> triage(decode(TriageRequest.serializer(), body))
            p == listOf("tasks", "sweep") && method == "POST" -> sweep()
            p.size == 2 && p[0] == "tasks" && method == "PATCH" -> {
                patchTask(p[1], decode(TaskPatchRequest.serializer(), body).let {
                    TaskChangeDto(p[1], it.title, it.due, it.state, it.role, it.notes, it.section)
                })
                noContent()
            }
            p == listOf("ritual-prepare", "reflect") && method == "GET" -> reflectPrep()
            p == listOf("ritual-prepare", "reflect") && method == "POST" -> completeReflection(decode(ReflectCompleteRequest.serializer(), body))
            p == listOf("ritual-prepare", "weekly") && method == "POST" -> weekly(decode(WeeklyReflectRequest.serializer(), body))
            p == listOf("habits", "definitions") && method == "GET" ->
                ok(HabitDefinitionsResponse.serializer(), HabitDefinitionsResponse(definitions.toList()))
            p == listOf("habits", "definitions") && method == "POST" -> addDefinition(decode(HabitDefCreateRequest.serializer(), body))
            p.size == 3 && p[0] == "habits" && p[1] == "definitions" && method == "PATCH" ->
                editDefinition(url.pathSegments.last(), decode(HabitDefEditRequest.serializer(), body))
            else -> error(404, "Not found: $method /${p.joinToString("/")}")
        }
    }

    // ── Day notes ────────────────────────────────────────────────────────────

    private fun day(date: LocalDate) = days.getOrPut(date) { Day(date) }

    private fun completeDaily(day: Day, request: DailyCompleteRequest): MockResponse {
        // A note made only to hold appointments is completed by the ritual; a finished ritual is not.
        if (day.noteExists && (day.dayMode != null || day.kagami != null)) {
            throw HttpFailure(409, "Daily note for ${day.date} already exists")
        }
        day.noteExists = true
        request.dayMode?.let { day.dayMode = it }
        request.kagami?.let { k ->
            day.kagami = KagamiCheckinResponseDto(
                JsonPrimitive(k.sleepQuality), JsonPrimitive(k.sleepHours), JsonPrimitive(k.pain), JsonPrimitive(k.energy),
            )
        }
        request.intention?.let { day.intention = it }
        if (request.dayMode != null || request.kagami != null || request.selectedHabits.isNotEmpty()) {
            day.selectedHabits = request.selectedHabits.toMutableList()
        }
        request.blocks.forEach { insertBlock(day, it) }
        if (day.waypoints.none { it.type == "end" }) day.waypoints += WaypointDto(label = "End", start = "22:00", type = "end")
        if (day.dayMode == "structured") {
            day.selectedHabits.orEmpty().forEach { name -> definition(name)?.let { insertHabitBlock(day, it, null, null) } }
        }
        layout(day)
        return ok(DailyCompleteResponse.serializer(), DailyCompleteResponse("Daily/${day.date}.md"))
    }

    private fun resetDaily(day: Day): MockResponse {
        if (!day.noteExists) throw HttpFailure(404, "Nothing to reset for ${day.date}")
        day.kagami = null
        day.dayMode = null
        day.intention = null
        day.selectedHabits = null
        day.ticked.clear()
        day.retconned.clear()
        day.waypoints.retainAll { it.blockType == "appointment" || it.type == "end" }
        return ok(DailyResetResponse.serializer(), DailyResetResponse("reset", day.date.toString()))
    }

    private fun waypointById(method: String, day: Day, id: String, body: String): MockResponse {
        val index = indexOf(day, id)
        when (method) {
            "PUT" -> {
                val text = decode(WaypointEditRequest.serializer(), body).text
                var wp = day.waypoints[index].copy(label = text)
                if (wp.type == "block") {
                    atTime(text)?.let { (start, offset) -> wp = wp.copy(start = start, dayOffset = offset, anchor = composeStart(start, offset)) }
                }
                day.waypoints[index] = wp
                layout(day)
            }
            "DELETE" -> {
                val removed = day.waypoints.removeAt(index)
                day.selectedHabits?.removeAll { it == removed.label || it == stripAtTime(removed.label) }
                layout(day)
            }
            else -> throw HttpFailure(405, "Method not allowed")
        }
        return rebuild(day)
    }

    private fun blockById(method: String, day: Day, id: String, action: String?, url: HttpUrl, body: String): MockResponse {
        val index = indexOf(day, id)
        val wp = day.waypoints[index]
        day.waypoints[index] = when {
            action == null && method == "PATCH" -> editBlock(wp, decode(BlockEditRequest.serializer(), body))
            action == "energy" && method == "PUT" -> wp.also { day.energy[id] = decode(EnergyUpdateRequest.serializer(), body).energyAfter }
            action == "load" && method == "PUT" -> wp.copy(load = decode(BlockLoadRequest.serializer(), body).load)
            action == "complete" && method == "PUT" -> wp.copy(completed = true)
            action == "undo-complete" && method == "PUT" -> wp.copy(completed = false)
            action == "retcon" && method == "POST" -> {
                val at = url.queryParameter("completed_at")?.let { parseRetconTime(it) }
                val startMinutes = minutes(wp.start) + wp.dayOffset * 1440
                val actual = at?.let { it.hour * 60 + it.minute - startMinutes }?.takeIf { it > 0 }
                wp.copy(completed = true, retcon = true, actualMin = actual ?: wp.actualMin)
            }
            action == "retcon" && method == "DELETE" -> {
                if (wp.retcon != true) throw HttpFailure(409, "Block $id is not retconned")
                wp.copy(completed = false, retcon = null, actualMin = null)
            }
            else -> throw HttpFailure(405, "Method not allowed")
        }
        if (action == null || action == "load") layout(day)
        return rebuild(day)
    }

    private fun editBlock(wp: WaypointDto, edit: BlockEditRequest): WaypointDto {
        var next = wp.copy(
            label = edit.label ?: wp.label,
            blockType = edit.blockType?.takeIf { it != "timebox" } ?: if (edit.blockType == "timebox") null else wp.blockType,
            durationMin = edit.durationMin ?: wp.durationMin,
            load = edit.load ?: wp.load,
            description = when (edit.description) { null -> wp.description; "" -> null; else -> edit.description },
            travel = edit.travel ?: wp.travel,
        )
        when (val startAt = edit.startAt) {
            null -> Unit
            "" -> next = next.copy(anchor = null)
            else -> {
                val (start, offset) = parseStart(startAt) ?: throw HttpFailure(422, "Invalid start_at '$startAt'")
                next = next.copy(start = start, dayOffset = offset, anchor = composeStart(start, offset))
            }
        }
        return next
    }

    private fun addBlock(day: Day, block: BlockDefDto): MockResponse {
        if (day.waypoints.any { it.blockId == block.blockId }) throw HttpFailure(409, "Block ${block.blockId} already exists")
        insertBlock(day, block)
        layout(day)
        return rebuild(day)
    }

    private fun insertBlock(day: Day, block: BlockDefDto) {
        val anchor = block.startAt?.let { raw -> parseStart(raw) ?: throw HttpFailure(422, "Invalid start_at '$raw'") }
        insertBeforeEnd(
            day,
            WaypointDto(
                label = block.activity, start = anchor?.first ?: "08:00", dayOffset = anchor?.second ?: 0,
                durationMin = block.durationMin, load = block.load, type = "block",
                anchor = anchor?.let { composeStart(it.first, it.second) }, blockId = block.blockId,
                blockType = block.blockType?.takeIf { it != "timebox" }, description = block.description,
                travel = block.travel, taskRef = block.taskRef,
            ),
        )
    }

    private fun insertBeforeEnd(day: Day, wp: WaypointDto) {
        val end = day.waypoints.indexOfFirst { it.type == "end" }
        day.waypoints.add(if (end < 0) day.waypoints.size else end, wp)
    }

    private fun indexOf(day: Day, id: String): Int =
        day.waypoints.indexOfFirst { it.blockId == id }.takeIf { it >= 0 } ?: throw HttpFailure(404, "Waypoint $id not found")

    /** Starts each unanchored waypoint where the one before it ends; anchored ones keep their time. */
    private fun layout(day: Day) {
        var cursor: Int? = null
        day.waypoints.replaceAll { wp ->
            val own = minutes(wp.start) + wp.dayOffset * 1440
            val start = if (wp.anchor != null || cursor == null) own else cursor!!
            cursor = start + (wp.actualMin ?: wp.durationMin ?: 0)
            wp.copy(start = hhmm(start % 1440), dayOffset = start / 1440)
        }
    }

    /** Actual over planned minutes of the finished blocks; 1.0 while none is finished. */
    private fun burnRate(day: Day): Double {
        val done = day.waypoints.filter { it.type == "block" && it.completed == true && (it.durationMin ?: 0) > 0 }
        if (done.isEmpty()) return 1.0
        return done.sumOf { it.actualMin ?: it.durationMin!! }.toDouble() / done.sumOf { it.durationMin!! }
    }

    private fun rebuild(day: Day): MockResponse = ok(
        WaypointsRebuildResponse.serializer(),
        WaypointsRebuildResponse(
            burnRate = burnRate(day),
            completedBlockIds = day.waypoints.filter { it.completed == true }.mapNotNull { it.blockId },
            waypoints = day.waypoints.toList(),
        ),
    )

    private fun prep(day: Day): DailyPrepResponse {
        val yesterday = days[day.date.minusDays(1)]
        return DailyPrepResponse(
            date = day.date.toString(),
            dailyNoteExists = day.noteExists,
            yesterdayIntent = yesterday?.intention,
            tasksDue = tasks.filter { it.state == "open" && it.due != null && LocalDate.parse(it.due) <= day.date }.map {
                TaskDueDto(it.title, it.role, it.due!!, it.id, ChronoUnit.DAYS.between(LocalDate.parse(it.due), day.date).toInt())
            },
            habits = definitions.filter { !it.retired }.map { habitInfo(day, it) },
            kagami = day.kagami,
            dayMode = day.dayMode,
            waypoints = day.waypoints.toList(),
            burnRate = if (day.noteExists) burnRate(day) else null,
            intention = day.intention,
            selectedHabits = day.selectedHabits?.toList(),
        )
    }

    // ── Habits on a day ──────────────────────────────────────────────────────

    private fun habitId(name: String) = "blk-%08x".format(name.hashCode())

    private fun definition(name: String) = definitions.firstOrNull { it.name == name }

    private fun habitFor(id: String) = definitions.firstOrNull { habitId(it.name) == id } ?: throw HttpFailure(404, "Habit $id not found")

    private fun doneOn(day: Day?, name: String) = day != null && (day.ticked[name] == true || name in day.retconned)

    private fun habitInfo(day: Day, def: HabitDefinitionDto): HabitInfoDto {
        val monday = weekStart(day.date)
        val completed = (0..ChronoUnit.DAYS.between(monday, day.date)).count { doneOn(days[monday.plusDays(it)], def.name) }
        val left = maxOf(0, def.target - completed)
        val daysLeft = 7 - day.date.dayOfWeek.value + 1
        val urgency = when {
            left == 0 -> HabitUrgencyDto.OPTIONAL
            daysLeft - left <= 0 -> HabitUrgencyDto.NEEDED
            daysLeft - left == 1 -> HabitUrgencyDto.TIGHT
            else -> HabitUrgencyDto.OPTIONAL
        }
        return HabitInfoDto(
            name = def.name, completed = completed, target = def.target, urgency = urgency, freq = def.freq,
            blockId = habitId(def.name), ticked = day.ticked[def.name], affinity = def.affinity,
            durationHint = def.durationHint, load = def.load,
        )
    }

    private fun habitById(method: String, day: Day, id: String, action: String?, url: HttpUrl, body: String): MockResponse {
        val def = habitFor(id)
        val name = def.name
        return when {
            action == "tick" && method == "PUT" -> {
                val ticked = decode(HabitTickRequest.serializer(), body).ticked
                day.ticked[name] = ticked
                ok(HabitTickResponse.serializer(), HabitTickResponse(name, ticked))
            }
            action == "commit" && method == "PUT" -> {
                val selected = day.selectedHabits ?: mutableListOf<String>().also { day.selectedHabits = it }
                if (name !in selected) {
                    selected += name
                    if (day.dayMode == "structured") insertHabitBlock(day, def, url.queryParameter("text"), url.queryParameter("duration")?.toInt())
                    layout(day)
                }
                ok(HabitCommitResponse.serializer(), HabitCommitResponse(name, true))
            }
            action == null && method == "DELETE" -> {
                day.selectedHabits?.remove(name)
                day.waypoints.removeAll { it.type == "block" && (it.label == name || stripAtTime(it.label) == name || it.taskRef == "habit:$name") }
                layout(day)
                noContent()
            }
            action == "retcon" && method == "POST" -> {
                if (doneOn(day, name)) throw HttpFailure(422, "Habit $name already ticked")
                day.retconned += name
                val at = url.queryParameter("completed_at")?.let { parseRetconTime(it) }
                if (at != null && day.dayMode == "structured") {
                    insertBeforeEnd(
                        day,
                        WaypointDto(
                            label = name, start = hhmm(at.hour * 60 + at.minute), durationMin = def.durationHint ?: 30,
                            load = def.load ?: "medium", completed = true, type = "block", anchor = hhmm(at.hour * 60 + at.minute),
                            retcon = true, blockId = "blk-%08x".format("$name@$at".hashCode()), taskRef = "retcon:$name",
                        ),
                    )
                }
                noContent()
            }
            action == "retcon" && method == "DELETE" -> {
                if (!day.retconned.remove(name)) throw HttpFailure(404, "Retconned habit not found: $name")
                day.waypoints.removeAll { it.taskRef == "retcon:$name" }
                noContent()
            }
            else -> throw HttpFailure(405, "Method not allowed")
        }
    }

    private fun insertHabitBlock(day: Day, def: HabitDefinitionDto, text: String?, duration: Int?) {
        val label = text ?: def.name
        if (day.waypoints.any { it.type == "block" && it.label == label }) return
        insertBeforeEnd(
            day,
            WaypointDto(
                label = label, start = "08:00", durationMin = duration ?: def.durationHint ?: 30, load = "medium",
                type = "block", blockId = habitId("${def.name}#block"), taskRef = "habit:${def.name}",
            ),
        )
    }

    // ── Tasks ────────────────────────────────────────────────────────────────

    private fun newTaskId() = "t%04d".format(nextTaskId++)

    private fun sections(): List<TaskSectionDto> =
        tasks.groupBy { it.role ?: "Inbox" }.map { (heading, list) -> TaskSectionDto(heading, list) }

    private fun createTask(request: TaskCreateRequest): MockResponse {
        val task = BacklogTaskDto(newTaskId(), request.title, "open", request.due, role = request.role ?: request.section, notes = request.notes.orEmpty())
        tasks += task
        return ok(TaskCreateResponse.serializer(), TaskCreateResponse(task.id))
    }

    private fun patchTask(id: String, change: TaskChangeDto) {
        val index = tasks.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw HttpFailure(404, "Task $id not found")
        val task = tasks[index]
        tasks[index] = task.copy(
            title = change.title ?: task.title,
            state = change.state ?: task.state,
            dropped = if (change.state == "dropped") today().toString() else task.dropped,
            due = when (val due = change.due) {
                null -> task.due
                is JsonNull -> null
                else -> (due as JsonPrimitive).contentOrNull
            },
            role = change.role ?: change.section ?: task.role,
            notes = change.notes ?: task.notes,
        )
        if (change.state == "done") day(today()).reflectDone += tasks[index].title
    }

    private val Day.reflectDone: MutableSet<String> get() = doneTitles.getOrPut(date) { mutableSetOf() }
    private val doneTitles = mutableMapOf<LocalDate, MutableSet<String>>()

    private fun triage(request: TriageRequest): MockResponse {
        val unknown = mutableListOf<String>()
        var applied = 0
        request.changes.forEach { change ->
            try { patchTask(change.id, change); applied++ } catch (e: HttpFailure) { unknown += change.id }
        }
        return ok(TriageResponse.serializer(), TriageResponse(applied, unknown))
    }

    /** Archives finished tasks, merges open duplicates and gives id-less tasks an id. */
    private fun sweep(): MockResponse {
        if (locked) throw HttpFailure(503, "Vault is locked by another writer")
        val finished = tasks.filter { it.state != "open" }
        tasks.removeAll(finished)
        val seen = mutableSetOf<String>()
        val duplicates = tasks.filter { !seen.add(it.title.lowercase(Locale.ROOT)) }
        tasks.removeAll(duplicates)
        var assigned = 0
        tasks.replaceAll { if (it.id == null) { assigned++; it.copy(id = newTaskId()) } else it }
        val touched = listOf(finished.isNotEmpty(), duplicates.isNotEmpty(), assigned > 0).count { it }
        return ok(SweepResponse.serializer(), SweepResponse(finished.size + duplicates.size, duplicates.size, finished.size, assigned, touched, null))
    }

    // ── Reflections ──────────────────────────────────────────────────────────

    private fun reflectPrep(): MockResponse {
        val day = day(today())
        val due = tasks.filter { it.due == day.date.toString() && it.state == "open" }.map { TaskStatusDto(it.title, false) }
        val done = day.reflectDone.map { TaskStatusDto(it, true) }
        return ok(ReflectPrepResponse.serializer(), ReflectPrepResponse(day.date.toString(), day.reflection != null, done + due))
    }

    private fun completeReflection(request: ReflectCompleteRequest): MockResponse {
        val day = day(today())
        if (day.reflection != null && !request.overwrite) throw HttpFailure(409, "Reflection for ${day.date} already exists")
        day.reflection = request
        return ok(ReflectCompleteResponse.serializer(), ReflectCompleteResponse("Daily/${day.date}-reflect.md"))
    }

    private fun weekly(request: WeeklyReflectRequest): MockResponse {
        val week = weekStart(today())
        if (weeklies.containsKey(week) && !request.overwrite) throw HttpFailure(409, "Weekly reflection for $week already exists")
        weeklies[week] = request
        return noContent()
    }

    private fun weekStart(date: LocalDate) = date.minusDays((date.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())

    // ── Habit definitions ────────────────────────────────────────────────────

    /** `N daily` is N×7 a week, `N weekly` N, `Track` 0 and retired. */
    private fun targetOf(freq: String): Pair<Int, Boolean>? {
        if (freq.trim().equals("track", ignoreCase = true)) return 0 to true
        val match = Regex("""^(\d+)\s+(daily|weekly)$""", RegexOption.IGNORE_CASE).find(freq.trim()) ?: return null
        val n = match.groupValues[1].toInt()
        return (if (match.groupValues[2].equals("daily", true)) n * 7 else n) to false
    }

    private fun addDefinition(request: HabitDefCreateRequest): MockResponse {
        if (definition(request.name) != null) throw HttpFailure(409, "Habit ${request.name} already exists")
        val (target, retired) = targetOf(request.freq) ?: throw HttpFailure(422, "Invalid freq '${request.freq}'")
        val def = HabitDefinitionDto(request.name, request.freq, target, request.durationHint, request.load, request.affinity, retired)
        definitions += def
        return ok(HabitDefinitionDto.serializer(), def)
    }

    private fun editDefinition(name: String, edit: HabitDefEditRequest): MockResponse {
        val index = definitions.indexOfFirst { it.name == name }.takeIf { it >= 0 } ?: throw HttpFailure(404, "Habit $name not found")
        var def = definitions[index]
        edit.freq?.let { freq ->
            val (target, retired) = targetOf(freq) ?: throw HttpFailure(422, "Invalid freq '$freq'")
            def = def.copy(freq = freq, target = target, retired = retired)
        }
        fun JsonElement?.text(old: String?) = when (this) { null -> old; is JsonNull -> null; else -> (this as JsonPrimitive).contentOrNull }
        def = def.copy(
            durationHint = edit.durationHint.text(def.durationHint?.toString())?.toInt(),
            load = edit.load.text(def.load),
            affinity = edit.affinity.text(def.affinity),
        )
        definitions[index] = def
        return ok(HabitDefinitionDto.serializer(), def)
    }

    // ── Time grammar and wire helpers ────────────────────────────────────────

    private fun minutes(hhmm: String): Int = hhmm.split(":").let { it[0].toInt() * 60 + it[1].take(2).toInt() }

    private fun hhmm(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

    private fun composeStart(start: String, offset: Int) = if (offset == 0) start else "$start+$offset"

    /** `HH:MM` or `HHMM`, with an optional `+D` day offset. */
    private fun parseStart(raw: String): Pair<String, Int>? {
        val m = Regex("""^(\d{1,2}):?(\d{2})(?:\+([1-9]))?$""").matchEntire(raw.trim()) ?: return null
        val (h, min) = m.groupValues[1].toInt() to m.groupValues[2].toInt()
        if (h > 23 || min > 59) return null
        return hhmm(h * 60 + min) to (m.groupValues[3].toIntOrNull() ?: 0)
    }

    /** The `@HHMM(+D)` time in a label. */
    private fun atTime(label: String): Pair<String, Int>? =
        Regex("""@(\d{4})(\+\d)?""").find(label)?.let { parseStart(it.groupValues[1] + it.groupValues[2]) }

    private fun stripAtTime(label: String) = label.replace(Regex("""@\d{4}(\+\d)?(-\d{4}(\+\d)?)?"""), "").trim()

    private fun parseRetconTime(raw: String): LocalTime =
        LocalTime.parse(raw.uppercase(Locale.ROOT), DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH))

    private fun <T> decode(serializer: KSerializer<T>, body: String): T = wireJson.decodeFromString(serializer, body)

    private fun <T> ok(serializer: KSerializer<T>, value: T) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(wireJson.encodeToString(serializer, value))

    private fun noContent() = MockResponse().setResponseCode(204)

    private fun error(code: Int, detail: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("detail", detail) }.toString())
}

/** `main [port] [key]`: serves until stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val key = args.getOrNull(1) ?: "dev-key"
    val url = RitualStubServer(key).start(port)
    println("Ritual stand-in server at $url (X-API-Key: $key)")
    Thread.currentThread().join()
}
