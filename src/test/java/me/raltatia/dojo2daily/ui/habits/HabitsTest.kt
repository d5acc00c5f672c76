/*
 * Tests the habit definitions screen, which opens from the root habits action and reads and writes
 * the harness server's definitions. It checks the order of the groups, which the test reads from
 * the top edges of the header nodes. It covers a load error and its retry through a proxy,
 * creating and editing definitions, retiring and restoring a definition, and a refused save.
 * Server-side checks read definitions by name through single(), after harness.drain().
 */
package me.raltatia.dojo2daily.ui.habits

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.ui.components.StateCardTags
import me.raltatia.dojo2daily.data.remote.dto.HabitDefCreateRequest
import me.raltatia.dojo2daily.testing.AppUi
import me.raltatia.dojo2daily.testing.ProxyServer
import me.raltatia.dojo2daily.ui.RootTags
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HabitsTest : AppUi() {
    private fun definition(name: String) = harness.server.habitDefinitions().single { it.name == name }

    private fun openHabits(listed: Boolean = true) {
        awaitTag(RootTags.HABITS_ACTION)
        compose.onNodeWithTag(RootTags.HABITS_ACTION).performClick()
        if (listed) awaitTag(HabitsTags.LIST)
    }

    private fun save() = compose.onNodeWithText("Save").performScrollTo().performClick()

    @Test
    fun `definitions are grouped by affinity, then unassigned, then the collapsible track-only ones`() {
        openHabits()
        // Reads each header's top edge in the root. A list equal to its own sorted copy means the
        // headers appear top to bottom in this order.
        val order = listOf("pre-bed", "pre-lunch", "Unassigned", "Track-only").map { label ->
            compose.onNodeWithTag(HabitsTags.groupHeader(label)).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(order.sorted(), order)
        compose.onNodeWithTag(HabitsTags.row("Walk")).assertExists()
        // Journal sits in the Track-only group, which starts collapsed, so its row exists only
        // after the header is tapped.
        compose.onNodeWithTag(HabitsTags.row("Journal")).assertDoesNotExist()
        compose.onNodeWithTag(HabitsTags.groupHeader("Track-only")).performClick()
        awaitTag(HabitsTags.row("Journal"))
    }

    @Test
    fun `a load error shows its card and retry loads the definitions`() {
        // Definition requests fail with 500 while no "Retried" habit exists on the server. Any
        // other request gets null from the handler, and the later row for Retried shows those
        // requests reach the harness server.
        val proxy = ProxyServer(harness.url) { request, _ ->
            if (request.path!!.endsWith("habits/definitions") && harness.server.habitDefinitions().none { it.name == "Retried" }) {
                MockResponse().setResponseCode(500)
            } else {
                null
            }
        }
        try {
            runBlocking { harness.container.settingsStore.saveServerUrl(proxy.url) }
            // The URL change rebinds the API, so the test waits for the new binding before opening
            // the screen.
            compose.waitUntil(10_000) { harness.container.ritualApi?.let { true } == true }
            openHabits(listed = false)
            awaitTag(StateCardTags.ERROR)
            // Adding the habit straight through the API flips the proxy condition, so the retry
            // that follows loads successfully.
            check(harness.api.addHabitDefinition(HabitDefCreateRequest("Retried", "1 weekly")).execute().isSuccessful)
            compose.onNodeWithTag(StateCardTags.ERROR_RETRY).performClick()
            awaitTag(HabitsTags.row("Retried"))
        } finally {
            proxy.shutdown()
        }
    }

    @Test
    fun `a habit is created from the sheet and shows in its group, a taken name is warned about`() {
        openHabits()
        compose.onNodeWithContentDescription("Add habit").performClick()
        // "walk" is warned about although the seeded name is "Walk", so the name check ignores
        // case.
        compose.onNodeWithContentDescription("Habit name").performTextInput("walk")
        awaitText("'walk' already exists")
        // The input appends to the field, giving "walking meditation".
        compose.onNodeWithContentDescription("Habit name").performTextInput("ing meditation")
        compose.onNodeWithContentDescription("Increase frequency count").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Set duration to 10min").performScrollTo().performClick()
        // A tap moves the load from medium to light, matching the saved "light".
        compose.onNodeWithContentDescription("Habit load, currently medium").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Affinity: pre-bed").performScrollTo().performClick()
        save()
        awaitTag(HabitsTags.row("walking meditation"))
        harness.drain()
        val created = definition("walking meditation")
        // One frequency increase takes the count from 1 to 2, and the duration of 10 is stored as
        // durationHint.
        assertEquals(listOf("2 weekly", "10", "light", "pre-bed"), listOf(created.freq, created.durationHint.toString(), created.load, created.affinity))
    }

    @Test
    fun `a habit is edited, retired after its confirmation and restored`() {
        openHabits()
        compose.onNodeWithTag(HabitsTags.row("Walk")).performClick()
        compose.onNodeWithContentDescription("Set duration to 15min").performScrollTo().performClick()
        save()
        // The row summary joins frequency, duration and load with middle dots.
        awaitText("3 weekly · 15min · light")
        harness.drain()
        assertEquals(15, definition("Walk").durationHint)

        compose.onNodeWithTag(HabitsTags.row("Walk")).performClick()
        compose.onNodeWithContentDescription("Retire habit, keep history").performScrollTo().performClick()
        awaitText("Keep history, stop suggesting?")
        compose.onNodeWithText("Retire").performScrollTo().performClick()
        // A retired definition moves into the collapsed Track-only group, which must be expanded
        // to find its row.
        compose.onNodeWithTag(HabitsTags.groupHeader("Track-only")).performClick()
        awaitTag(HabitsTags.row("Walk"))
        harness.drain()
        assertEquals(true, definition("Walk").retired)

        compose.onNodeWithTag(HabitsTags.row("Walk")).performClick()
        compose.onNodeWithText("Restore").performScrollTo().performClick()
        harness.drain()
        assertEquals(false, definition("Walk").retired)
    }

    @Test
    fun `a definition change the server refuses shows as a snackbar`() {
        openHabits()
        // Creating Yoga through the API first makes the app's own create of the same name a
        // refused change.
        check(harness.api.addHabitDefinition(HabitDefCreateRequest("Yoga", "1 weekly")).execute().isSuccessful)
        compose.onNodeWithContentDescription("Add habit").performClick()
        compose.onNodeWithContentDescription("Habit name").performTextInput("Yoga")
        save()
        harness.drain()
        awaitText("Couldn't save", substring = true)
    }
}
