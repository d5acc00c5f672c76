/*
 * Checks the wire layer in three steps: a server day in JSON is decoded with wireJson and mapped
 * to the domain, and domain submissions and edit requests are mapped and encoded into the server's
 * key names. It also drives RitualApi through ApiClient against a MockWebServer to check each
 * call's method, path, query and key header. The day fixture is shared by the decoding test and
 * the first API call.
 */
package me.raltatia.dojo2daily.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import me.raltatia.dojo2core.net.ApiClient
import me.raltatia.dojo2daily.data.remote.dto.BlockEditRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitDefEditRequest
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.WireMappingException
import me.raltatia.dojo2daily.data.remote.mapper.toDomain
import me.raltatia.dojo2daily.data.remote.mapper.toDto
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.HabitUrgency
import me.raltatia.dojo2daily.domain.model.KagamiCheckin
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Each test builds its own data and server, so the tests do not depend on each other or on their
 * order.
 */
class WireMappingTest {
    /**
     * Holds values the mapping must repair or reject: a day_offset of 99999, a habit without
     * block_id, a pain of "n/a" and an unknown top-level key. Decoding must not fail on the
     * unknown key.
     */
    private val day = """
        {"date":"2026-12-17","daily_note_exists":true,"day_mode":"structured","burn_rate":1.1,
         "kagami":{"sleep_quality":"good","sleep_hours":7.5,"pain":"n/a"},
         "waypoints":[{"label":"Focus @0900","start":"09:00","type":"block","block_id":"blk-0000abcd","duration_min":60,"load":"deep"},
                      {"label":"End","start":"22:00","type":"end","day_offset":99999}],
         "habits":[{"name":"walk","completed":1,"target":3,"urgency":"TIGHT","freq":"3 weekly"},
                   {"name":"read","completed":0,"target":7,"urgency":"NEEDED","freq":"1 daily","block_id":"blk-00000011"}],
         "tasks_due":[{"task":"Pay rent","due":"2026-12-16","days_overdue":1,"id":"t1"}],
         "warnings":[{"index":0,"message":"Starts late","kind":"waypoint"}],
         "some_new_field":42}
    """

    /**
     * Parses with a plain Json instance, so only the top-level key names are checked, not how
     * wireJson encoded the values.
     */
    private fun keys(json: String): Set<String> = Json.parseToJsonElement(json).jsonObject.keys

    @Test
    fun `a day from the server maps to the domain, degrading what it can`() {
        val prep = wireJson.decodeFromString(DailyPrepResponse.serializer(), day).toDomain()
        assertEquals(DayMode.STRUCTURED, prep.dayMode)
        assertEquals(BlockId("blk-0000abcd"), prep.waypoints[0].blockId)
        // The offset of 99999 is expected to come out as 0, not to fail the whole day.
        assertEquals(0, prep.waypoints[1].dayOffset)
        // The first habit has no block_id, so it is expected to get a BlockId built from
        // "degraded-" and its name, here "degraded-walk".
        assertEquals(BlockId("degraded-walk"), prep.habits[0].blockId)
        assertEquals(HabitUrgency.NEEDED, prep.habits[1].urgency)
        assertEquals(7.5, prep.kagami!!.sleepHours, 0.0)
        // The text "n/a" is not a number of pain, and it is expected to map to null.
        assertEquals(null, prep.kagami!!.pain)
        assertEquals("Pay rent", prep.tasksDue.single().task)
        assertEquals("Starts late", prep.warnings.single().message)

        // The date still decodes as a plain string, and only the domain mapping rejects it.
        val badDate = wireJson.decodeFromString(DailyPrepResponse.serializer(), day.replace("2026-12-17", "17.12.2026"))
        assertThrows(WireMappingException::class.java) { badDate.toDomain() }
    }

    @Test
    fun `submissions, blocks and edits go out with the server's keys, absent and null kept apart`() {
        val submission = RitualSubmission(
            dayMode = DayMode.MINIMAL,
            kagami = KagamiCheckin(KagamiCheckin.SLEEP_FAIR, 6.0, pain = 2, energy = KagamiCheckin.ENERGY_GREEN),
            selectedHabits = listOf("walk"),
            intention = "Be kind",
            blocks = listOf(BlockDef(label = "Dentist", load = "light", durationMin = 45, startAt = "14:00", blockId = BlockId("blk-00000001"), blockType = BlockDef.TYPE_APPOINTMENT)),
        )
        // The request is encoded with wireJson, the same instance used for sending.
        val body = wireJson.encodeToString(me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest.serializer(), submission.toDto())
        val json = Json.parseToJsonElement(body).jsonObject
        // These keys are compared as a set, so key order does not matter here. Energy is the only
        // kagami field whose value comes from a named constant.
        assertEquals(setOf("day_mode", "kagami", "intention", "selected_habits", "blocks"), json.keys)
        assertEquals(setOf("sleep_quality", "sleep_hours", "pain", "energy"), (json["kagami"] as JsonObject).keys)
        val block = (json["blocks"]!! as kotlinx.serialization.json.JsonArray)[0].jsonObject
        // The domain label goes out under "activity", and the string comparison also fixes the key
        // order of a block.
        assertEquals("""{"activity":"Dentist","load":"light","duration_min":45,"start_at":"14:00","block_id":"blk-00000001","block_type":"appointment"}""", block.toString())

        val timebox = BlockDef(label = "Focus", load = "deep", durationMin = 30, blockId = BlockId("blk-00000002")).toDto()
        // A block built without a type is sent with a null blockType.
        assertEquals(null, timebox.blockType)

        // An empty startAt is still sent as a value, while every field that was not set is left
        // out of the body.
        assertEquals(setOf("start_at"), keys(wireJson.encodeToString(BlockEditRequest.serializer(), BlockEditRequest(startAt = ""))))
        val habitEdit = wireJson.encodeToString(
            HabitDefEditRequest.serializer(),
            HabitDefEditRequest(freq = "2 weekly", load = HabitDefEditRequest.CLEAR, affinity = HabitDefEditRequest.stringValue("pre-bed")),
        )
        // Three cases stay apart: freq is set, CLEAR sends an explicit null for load, and fields
        // that were not set are absent.
        assertEquals("""{"freq":"2 weekly","load":null,"affinity":"pre-bed"}""", habitEdit)
    }

    @Test
    fun `api calls reach their method, path and query with ids and iso days`() {
        // The server is shut down in the finally block, so a failed assert does not leave it
        // running.
        val server = MockWebServer().apply { start() }
        try {
            // The lambda supplies the API key, which is sent in the X-API-Key header, and
            // domainLabelConverterRegistry lets a BlockId appear as a path segment.
            val api = ApiClient.build<RitualApi>(server.url("/").toString(), { "key" }, bodyLogging = false, converterFactory = domainLabelConverterRegistry)
            server.enqueue(MockResponse().setBody(day))
            // The day fixture is served as the body, so the decoded date must round-trip.
            assertEquals("2026-12-17", api.getDailyPrep("2026-12-17").execute().body()!!.date)
            server.takeRequest().let {
                assertEquals("GET /api/vault/v1/ritual-prepare/daily?date=2026-12-17", "${it.method} ${it.path}")
                assertEquals("key", it.getHeader("X-API-Key"))
            }
            server.enqueue(MockResponse().setBody("""{"burn_rate":1.0,"waypoints":[]}"""))
            // The response body is enqueued only so that the call completes, and just the request
            // line is checked.
            api.completeBlockById(BlockId("blk-0000abcd"), "2026-12-17").execute()
            assertEquals("PUT /api/vault/v1/ritual-prepare/daily/block-by-id/blk-0000abcd/complete?date=2026-12-17", server.takeRequest().let { "${it.method} ${it.path}" })
            server.enqueue(MockResponse().setBody("""{"name":"read","committed":true}"""))
            api.commitHabitById(BlockId("blk-00000011"), "2026-12-17", text = "Walk the dog", duration = 20).execute()
            // The space in the text is percent-encoded as %20 in the query.
            assertEquals("/api/vault/v1/ritual-prepare/daily/habit-by-id/blk-00000011/commit?date=2026-12-17&text=Walk%20the%20dog&duration=20", server.takeRequest().path)
            server.enqueue(MockResponse().setResponseCode(204))
            // A 204 with no body still counts as successful.
            assertEquals(true, api.retconHabitById(BlockId("blk-00000011"), "9:13am").execute().isSuccessful)
            // The colon in "9:13am" is sent as %3A.
            assertEquals("POST /api/vault/v1/ritual-prepare/daily/habit-by-id/blk-00000011/retcon?completed_at=9%3A13am", server.takeRequest().let { "${it.method} ${it.path}" })
            server.enqueue(MockResponse().setResponseCode(503))
            // A 503 comes back as a response code from execute() and is not thrown.
            assertEquals(503, api.sweepTasks().execute().code())
            assertEquals("POST /api/vault/v1/tasks/sweep", server.takeRequest().let { "${it.method} ${it.path}" })
        } finally {
            server.shutdown()
        }
    }
}
