/*
 * Robolectric tests of what the Daily screen shows for different states of the server and the
 * local cache. They cover the days before and after the ritual, browsing between days, loading
 * after the activity is recreated, escalation from loading to an error card with retry, the
 * not-configured card, and the sync indicator. Some tests point the app at a MockWebServer of
 * their own through the settings store and wait until the API has been rebuilt for it. Every such
 * server is shut down in finally.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithTag
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import me.raltatia.dojo2core.ui.components.StateCardTags
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.syncroom.OperationStatus
import me.raltatia.dojo2core.syncroom.PendingOperationEntity
import me.raltatia.dojo2daily.testing.AppUi
import me.raltatia.dojo2daily.ui.settings.SettingsTags
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyScreenTest : AppUi() {
    /**
     * Captured once, so seeds and date headings agree within a test.
     */
    private val today = LocalDate.now()

    @Test
    fun `before the ritual the day shows its appointments and tasks due`() {
        // Only appointments are posted, so today has no ritual yet and still shows the start
        // prompt.
        harness.seedAppointments("Dentist" to "blk-0000d001")
        awaitText("Ritual starten")
        awaitText("Dentist")
        compose.onNodeWithText("Tasks due").performClick()
        awaitText("Pay the electricity bill")
    }

    @Test
    fun `after the ritual the dashboard shows the intention, timeline, tasks and suggestions, and stays on offline`() {
        harness.seedRitual(intention = "Ship it", blocks = listOf("Write report" to "blk-0000a001"))
        awaitTag(DailyBodyTags.DASHBOARD)
        awaitText("Ship it")
        awaitText("Write report")
        awaitText("Tasks due")
        compose.await(hasContentDescription("habit suggestions", substring = true))
        // With the server gone and the activity recreated, the timeline can only come from the
        // local cache.
        harness.server.shutdown()
        compose.activityRule.scenario.recreate()
        awaitText("Write report")
    }

    @Test
    fun `days are browsed back and forth and back to today, a past day without a note is empty`() {
        harness.seedAppointments("Conference" to "blk-0000c001", date = today.plusDays(1))
        awaitText("Ritual starten")
        // Yesterday has no note on the server, so the empty-past body shows.
        compose.onNodeWithContentDescription("Previous day").performClick()
        awaitTag(DailyBodyTags.EMPTY_PAST)
        compose.onNodeWithContentDescription("Next day").performClick()
        // Two steps from yesterday reach tomorrow, where the seeded appointment shows.
        compose.onNodeWithContentDescription("Next day").performClick()
        awaitTag(DailyBodyTags.APPOINTMENTS)
        awaitText("Conference")
        // Tapping tomorrow's date label, formatted as day and short month, returns the screen to
        // today.
        compose.onNodeWithText(today.plusDays(1).format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))).performClick()
        awaitText("Ritual starten")
    }

    @Test
    fun `after the activity is recreated a day not cached yet loads by itself`() {
        awaitText("Ritual starten")
        compose.activityRule.scenario.recreate()
        awaitText("Ritual starten")
        // Steps one and then two days ahead; each day has no cache yet and must load by itself,
        // shown by its Planning heading.
        for (days in 1L..2L) {
            compose.onNodeWithContentDescription("Next day").performClick()
            awaitText("Planning " + today.plusDays(days).format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)))
        }
    }

    /** Points the app at [url] and waits until it has bound the API for it. */
    private fun switchServer(url: String) {
        // The API object is rebuilt when settings change, so the wait compares it by identity with
        // the old one.
        val before = harness.container.ritualApi
        runBlocking { harness.container.settingsStore.saveServerUrl(url) }
        compose.waitUntil(10_000) { harness.container.ritualApi.let { it != null && it !== before } }
    }

    @Test
    fun `loading escalates to a retry prompt, an error shows its card, and retry loads the day`() {
        // NO_RESPONSE keeps the connection open and never answers, which keeps the screen loading.
        val silent = MockWebServer().apply { enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)); start() }
        var calls = 0
        val busyOnce = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // The date comes from the query; parsing throws if the parameter is missing.
                    val date = LocalDate.parse(request.requestUrl!!.queryParameter("date"))
                    return if (calls++ == 0) MockResponse().setResponseCode(503)
                    else MockResponse().setBody(wireJson.encodeToString(DailyPrepResponse.serializer(), harness.server.dayDocument(date)))
                }
            }
            start()
        }
        try {
            awaitText("Ritual starten")
            switchServer(silent.url("/").toString())
            compose.await(hasContentDescription("Previous day"))
            // Yesterday is not cached yet, so it has to load from the new server.
            compose.onNodeWithContentDescription("Previous day").performClick()
            awaitTag(StateCardTags.LOADING)
            // The test clock is moved past 30 s so that the loading card turns into the
            // still-waiting prompt.
            compose.mainClock.advanceTimeBy(31_000)
            awaitText("Still waiting for today's plan", substring = true)

            switchServer(busyOnce.url("/").toString())
            compose.await(hasContentDescription("Previous day"))
            compose.onNodeWithContentDescription("Previous day").performClick()
            awaitText("The server is busy", substring = true)
            // The retry is the second call, which succeeds, and yesterday shows as an empty past
            // day.
            compose.onNodeWithTag(StateCardTags.ERROR_RETRY).performClick()
            awaitTag(DailyBodyTags.EMPTY_PAST)
        } finally {
            silent.shutdown()
            busyOnce.shutdown()
        }
    }

    @Test
    fun `without a server the card opens Settings`() {
        // A blank URL leaves the app unconfigured, and the card's button leads to Settings.
        runBlocking { harness.container.settingsStore.saveServerUrl(" ") }
        awaitText("Open Settings")
        compose.onNodeWithText("Open Settings").performClick()
        awaitTag(SettingsTags.SAVE)
    }

    @Test
    fun `the sync dot shows queued and failed changes, and a rejected change shows as a snackbar`() {
        harness.seedRitual(blocks = listOf("Write report" to "blk-0000a001"))
        awaitText("Write report")
        runBlocking {
            // An operation is queued by hand for a block id the server does not have, so the
            // server rejects it.
            harness.container.database.pendingOperationDao().insert(
                PendingOperationEntity("op1", "uncommit", today.toString(), """{"blockId":"blk-ffffffff"}""", OperationStatus.PENDING, 0, 1),
            )
        }
        // Scheduling directly, because nothing on screen queued this operation.
        harness.container.syncScheduler.scheduleSync()
        compose.await(hasContentDescription("Syncing"))
        harness.drain()
        // After the sync runs, the dot reports the failure and a snackbar explains the rejection.
        compose.await(hasContentDescription("Sync failed — tap for details"))
        awaitText("no longer exists on the server", substring = true)
    }
}
