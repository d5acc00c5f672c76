/*
 * Checks that the daily tab follows a date change that happens while the activity is open. The
 * route gets a mutable rollover clock and a fixed time of day, 00:05. The test moves the clock one
 * day ahead and pauses and resumes the activity. It expects the empty new day to show, and then
 * today again via the "Previous day" button.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.ui.theme.DojoTheme
import me.raltatia.dojo2daily.testing.AppHarness
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifier gives the Robolectric screen a height of 1600dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MidnightRolloverTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val harness = AppHarness()

    @After fun close() = harness.close()

    @Test
    fun `at midnight the daily tab moves on to the new day`() {
        val today = LocalDate.now()
        // Captured by the rolloverClock lambda, so reassigning it changes the date the route
        // reads.
        var clock = today
        harness.seedAppointments("Dentist" to "blk-0000d001")
        val repository = harness.container.buildDailyRepository(harness.api)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent {
            DojoTheme(darkTheme = false, date = today, motionLevel = MotionLevel.OFF) {
                // The route is built straight from the harness repository and API, without the
                // app's root screen.
                DailyRoute(repository, ritualApi = harness.api, rolloverClock = { clock }, clockNow = { LocalTime.of(0, 5) })
            }
        }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Dentist", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        clock = today.plusDays(1)
        // The pause and resume is what prompts the route to look at the rollover clock again; only
        // changing the clock is not expected to move the tab.
        activity.pause().resume()
        // The new day holds no appointment, unlike today.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Heute keine Termine")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasContentDescription("Previous day")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Previous day").performClick()
        // The heading is expected to show the day number and short month name, formatted with the
        // UK locale.
        val previous = today.format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(previous)).fetchSemanticsNodes().isNotEmpty() }
    }
}
