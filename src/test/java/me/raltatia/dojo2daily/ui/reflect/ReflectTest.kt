package me.raltatia.dojo2daily.ui.reflect

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.ui.components.StateCardTags
import me.raltatia.dojo2daily.data.reflect.ReflectDraft
import me.raltatia.dojo2daily.testing.AppUi
import me.raltatia.dojo2daily.testing.ProxyServer
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReflectTest : AppUi() {
    private val today = LocalDate.now()
    private val drafts get() = harness.container.reflectDraftStore

    private fun openReflect(loaded: Boolean = true) {
        awaitText("Reflect")
        compose.onNodeWithText("Reflect").performClick()
        if (loaded) awaitTag(ReflectTags.FORM)
    }

    /**
     * Text fields are found by label substring among nodes that accept text input, so the label
     * may carry more text around it.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    private fun chooseEnergyAndSave(energy: String = "green") {
        compose.onNodeWithText(energy).performScrollTo().performClick()
        compose.onNodeWithTag(ReflectTags.SAVE).performScrollTo().performClick()
    }

    /** Points the app at [url]: a new server binding, and with it a new Reflect screen model. */
    private fun rebind(url: String) = runBlocking { harness.container.settingsStore.saveServerUrl(url) }

    @Test
    fun `today's tasks are reflected on, the reflection reaches the server and the draft is cleared`() {
        openReflect()
        awaitText("Pay the electricity bill")
        // The first checkbox is the first task of the day.
        compose.onAllNodes(isToggleable())[0].performClick()
        field("Why not: Water the plants").performTextInput("Rain did it")
        // The wins text is split by line with the blank line dropped, and the themes by comma with
        // spaces trimmed. That gives ["Report sent", "Walked"] and ["focus", "rest"].
        field("Wins").performScrollTo().performTextInput("Report sent\n\nWalked")
        field("Themes").performScrollTo().performTextInput("focus, rest")
        chooseEnergyAndSave()
        awaitTag(ReflectTags.SAVED)
        // The confirmation names the vault file built from today's ISO date.
        compose.onNodeWithText("Reflection saved to Daily/$today-reflect.md").assertExists()
        val saved = harness.server.reflectionOn(today)!!
        assertEquals(listOf("Pay the electricity bill"), saved.completed.map { it.task })
        assertEquals(listOf("Water the plants" to "Rain did it"), saved.incomplete.map { it.task to it.reason })
        assertEquals(listOf("green", "Report sent", "Walked", "focus", "rest"), listOf(saved.energy) + saved.wins + saved.themes)
        assertNull(runBlocking { drafts.restoreFor(today.toString()) })

        // A second visit of the day is told that it is done.
        rebind("${harness.url}/")
        // The new screen model learns from the server that today's reflection already exists.
        awaitText(ALREADY_REFLECTED_TODAY)
    }

    @Test
    fun `the draft is restored on a new screen, a draft of another day is dropped`() {
        openReflect()
        field("Tomorrow's intent").performScrollTo().performTextInput("Start early")
        // The draft is saved asynchronously, so the test waits until the store holds it before
        // rebinding.
        compose.waitUntil(10_000) { runBlocking { drafts.restoreFor(today.toString()) }?.tomorrowIntent == "Start early" }
        rebind("${harness.url}/")
        awaitText("Start early")

        // A draft dated yesterday is written straight into the store, to check that the screen
        // rejects stale drafts.
        runBlocking { drafts.saveDraft(ReflectDraft(date = today.minusDays(1).toString(), wins = "Old win")) }
        rebind(harness.url.replace("localhost", "127.0.0.1"))
        awaitTag(ReflectTags.FORM)
        // The test expects neither draft to show on the new screen, and yesterday's draft to be
        // gone from the store.
        compose.onNodeWithText("Old win").assertDoesNotExist()
        compose.onNodeWithText("Start early").assertDoesNotExist()
        assertNull(runBlocking { drafts.restoreFor(today.minusDays(1).toString()) })
    }

    @Test
    fun `a failed load backs off and loads again, a missing prep waits for retry`() {
        var loads = 0
        val proxy = ProxyServer(harness.url) { request, _ ->
            if (request.method != "GET" || !request.path!!.endsWith("reflect")) return@ProxyServer null
            // The count takes in only GET requests to reflect. Load 1 fails with 500, load 2
            // passes, load 3 gets 404, and later loads pass.
            when (++loads) {
                1 -> MockResponse().setResponseCode(500)
                3 -> MockResponse().setResponseCode(404)
                else -> null
            }
        }
        try {
            rebind(proxy.url)
            openReflect(loaded = false)
            awaitText("Server error (HTTP 500)", substring = true)
            // A 500 schedules an automatic retry five seconds later, which is load 2 and brings
            // the form up.
            compose.onNodeWithText("Retrying in 5 s.", substring = true).assertExists()
            awaitTag(ReflectTags.FORM)

            rebind("${proxy.url}/")
            awaitText("Nothing to reflect on yet", substring = true)
            // A 404 means nothing is prepared yet, and no automatic retry is scheduled; only the
            // retry button triggers load 4.
            compose.onNodeWithText("Retrying", substring = true).assertDoesNotExist()
            compose.onNodeWithTag(StateCardTags.ERROR_RETRY).performClick()
            awaitTag(ReflectTags.FORM)
        } finally {
            proxy.shutdown()
        }
    }

    @Test
    fun `a refused submit keeps the form and is sent again as edited, a conflict counts as saved`() {
        var posts = 0
        val proxy = ProxyServer(harness.url) { request, _ ->
            when {
                request.method != "POST" -> null
                // POST 1 is refused with 422, POST 2 passes and POST 3 gets a 409 conflict. The
                // count includes every POST through the proxy.
                ++posts == 1 -> MockResponse().setResponseCode(422)
                posts == 3 -> MockResponse().setResponseCode(409)
                else -> null
            }
        }
        try {
            rebind(proxy.url)
            openReflect()
            field("Wins").performScrollTo().performTextInput("Kept")
            chooseEnergyAndSave("yellow")
            awaitText("The reflection was not saved (HTTP 422)", substring = true)
            compose.onNodeWithText("Your entries are kept; send them again.", substring = true).assertExists()
            compose.onNodeWithText("Kept").assertExists()
            // After the refusal the form and the draft both keep the entries, including the chosen
            // energy.
            compose.waitUntil(10_000) { runBlocking { drafts.restoreFor(today.toString()) }?.energy == "yellow" }
            field("Tomorrow's intent").performScrollTo().performTextInput("Rest")
            // The retry sends the form as edited since the refusal, so the saved reflection
            // includes the later intent.
            compose.onNodeWithTag(StateCardTags.ERROR_RETRY).performScrollTo().performClick()
            awaitTag(ReflectTags.SAVED)
            val saved = harness.server.reflectionOn(today)!!
            assertEquals(listOf("yellow", "Kept", "Rest"), listOf(saved.energy) + saved.wins + saved.tomorrowIntent)
            assertNull(runBlocking { drafts.restoreFor(today.toString()) })

            // A new screen sends the day's reflection again; the server's conflict counts as saved.
            rebind("${proxy.url}/")
            // This is POST 3. The 409 conflict is shown as saved instead of an error.
            awaitText(ALREADY_REFLECTED_TODAY)
            chooseEnergyAndSave()
            awaitTag(ReflectTags.SAVED)
            compose.onNodeWithText("Reflection saved").assertExists()
        } finally {
            proxy.shutdown()
        }
    }
}
