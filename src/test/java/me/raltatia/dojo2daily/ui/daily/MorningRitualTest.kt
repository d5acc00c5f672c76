/*
 * Drives the morning ritual wizard end to end and then checks the day document the server
 * received. The steps are: sleep quality, pain, energy, a habit toggle and the intention. The
 * habit expectation is derived from the server's own NEEDED habits, so the test does not depend on
 * which habits are preselected.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import java.time.LocalDate
import me.raltatia.dojo2daily.testing.AppUi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MorningRitualTest : AppUi() {
    private val today = LocalDate.now()

    @Test
    fun `the morning ritual is checked in, given a mode, habits and an intention, and the dashboard follows`() {
        awaitText("Ritual starten")
        compose.onNodeWithTag(PreRitualTags.BEGIN_RITUAL).performClick()
        compose.onNodeWithText("good").performClick()
        compose.onNodeWithText("Log pain").performScrollTo().performClick()
        compose.onAllNodesWithText("+")[1].performClick()
        compose.onAllNodesWithText("+")[1].performClick()
        compose.onAllNodesWithText("+")[1].performClick()
        compose.onNodeWithText("yellow").performScrollTo().performClick()
        compose.onNodeWithText("Next").performScrollTo().performClick()
        // Matched by prefix because the chip label carries more text in parentheses after the
        // habit name.
        compose.onNodeWithText("Stretch (", substring = true).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Today I will…")).performScrollTo().performTextInput("Write the report")
        compose.onNodeWithTag("wizard-submit").performScrollTo().performClick()
        awaitTag(DailyBodyTags.DASHBOARD)
        awaitText("Write the report")

        syncAndAwait("Timeline")
        val day = harness.server.dayDocument(today)
        assertEquals("structured", day.dayMode)
        assertEquals(listOf("good", "yellow"), listOf(day.kagami!!.sleepQuality, day.kagami!!.energy))
        assertEquals(2, day.kagami!!.pain)
        assertEquals("Write the report", day.intention)
        // Habits marked NEEDED are taken as preselected, so tapping Stretch flips its membership.
        // For example, needed [Walk, Stretch] expects [Walk], while needed [Walk] expects [Walk,
        // Stretch].
        val needed = day.habits.filter { it.urgency.name == "NEEDED" }.map { it.name }
        val expected = if ("Stretch" in needed) needed - "Stretch" else needed + "Stretch"
        assertEquals(expected.toSet(), day.selectedHabits!!.toSet())
        // The dashboard is expected to show another habit after the ritual is submitted.
        awaitText("Read")
    }
}
