/*
 * Tests the theme, seasonal periods, contrast helpers, the split panel and the haptics gate under
 * Robolectric with Compose. show builds a ComponentActivity and sets composable content, while the
 * empty compose rule finds nodes and waits for idle. The first test copies composition locals and
 * colour-scheme values out from inside DojoTheme. The others call the period, transition, contrast
 * and haptic functions directly, or drag the panel's divider.
 */
package me.raltatia.dojo2core.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.ui.components.ResizableSplitPanel
import me.raltatia.dojo2core.ui.components.ResizableSplitPanelTags
import me.raltatia.dojo2core.ui.components.performHapticIfAllowed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * An empty compose rule owns no activity, so show builds one and gives it the content.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    @Test
    fun `the theme provides the date's season, its colours and the motion level`() {
        var level: MotionLevel? = null
        var colours: DojoColours? = null
        var period: SeasonalPeriod? = null
        var primary = Color.Unspecified
        var background = Color.Unspecified
        show {
            // Light theme, a fixed date and minimal motion; the values read inside are copied to
            // the outer vars.
            DojoTheme(darkTheme = false, date = LocalDate.of(2026, 3, 10), motionLevel = MotionLevel.MINIMAL) {
                level = LocalMotionLevel.current
                colours = LocalDojoColours.current
                period = LocalSeasonalPeriod.current
                primary = MaterialTheme.colorScheme.primary
                background = MaterialTheme.colorScheme.background
                Text("themed")
            }
        }
        // Waits for composition so that the captured values are set before they are asserted.
        compose.waitForIdle()
        assertEquals(MotionLevel.MINIMAL, level)
        assertEquals(SeasonalPeriod.EARLY_AUTUMN, period)
        assertEquals(SeasonalPeriod.EARLY_AUTUMN.palette.accent, colours!!.accentDecorative)
        // Body text must reach 4.5 to 1 against the end of the background gradient, and primary
        // must reach 3 to 1 against the background.
        assertTrue(contrastRatio(colours!!.textBody, colours!!.backgroundGradientEnd) >= 4.5f)
        assertTrue(contrastRatio(primary, background) >= 3.0f)
    }

    @Test
    fun `each date falls in its period and the last two days before a boundary blend`() {
        assertEquals(SeasonalPeriod.LATE_SUMMER, periodForDate(LocalDate.of(2026, 2, 14)))
        // The last day of the year falls in the last period.
        assertEquals(SeasonalPeriod.entries.last(), periodForDate(LocalDate.of(2026, 12, 31)))
        // A date away from a period boundary has a transition fraction of 0.
        assertEquals(0f, transitionInfo(LocalDate.of(2026, 2, 26)).fraction)
        val eve = transitionInfo(LocalDate.of(2026, 12, 31))
        assertEquals(SeasonalPeriod.LATE_SUMMER, eve.incoming)
        // On the year's last day the incoming period is LATE_SUMMER, blended at two thirds.
        assertEquals(2f / 3f, eve.fraction)
        // A lerp fraction of 1 yields exactly the target palette.
        val halfway = SeasonalPeriod.LATE_SUMMER.palette.lerp(SeasonalPeriod.EARLY_AUTUMN.palette, 1f)
        assertEquals(SeasonalPeriod.EARLY_AUTUMN.palette, halfway)
    }

    @Test
    fun `contrast is raised to the ratio against every background and kept when met`() {
        val grey = Color(0xFF777777)
        // A mid grey is adjusted until it meets the ratio against both backgrounds; the check uses
        // the darker of the two.
        val fixed = ensureContrastAgainstAll(grey, listOf(Color.White, Color(0xFFEEEEEE)))
        assertTrue(contrastRatio(fixed, Color(0xFFEEEEEE)) >= 4.5f)
        // Black on white already passes, so ensureContrast returns it unchanged.
        assertEquals(Color.Black, ensureContrast(Color.Black, Color.White))
        // White against black gives the highest possible ratio, 21.
        assertEquals(21f, contrastRatio(Color.White, Color.Black), 0.01f)
    }

    @Test
    fun `the split panel divider drags the fraction within its bounds`() {
        // Held in Compose state so the panel recomposes when the callback changes it.
        var fraction by mutableFloatStateOf(0.5f)
        show {
            ResizableSplitPanel(
                topFraction = fraction,
                onTopFractionChange = { fraction = it },
                modifier = Modifier.size(200.dp, 1000.dp),
                top = { Text("top") },
                bottom = { Text("bottom") },
            )
        }
        // The swipe runs far past the panel's 1000 dp height, yet the fraction stops at 0.85. The
        // upward swipe stops at 0.15.
        compose.onNodeWithTag(ResizableSplitPanelTags.DIVIDER).performTouchInput { swipeDown(centerY, centerY + 5_000f) }
        compose.waitForIdle()
        assertEquals(0.85f, fraction)
        compose.onNodeWithTag(ResizableSplitPanelTags.DIVIDER).performTouchInput { swipeUp(centerY, centerY - 5_000f) }
        compose.waitForIdle()
        assertEquals(0.15f, fraction)
    }

    @Test
    fun `haptics run unless motion is off`() {
        val performed = mutableListOf<HapticFeedbackType>()
        val haptics = object : HapticFeedback {
            override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) { performed += hapticFeedbackType }
        }
        // MINIMAL still performs a LongPress, while OFF suppresses it.
        performHapticIfAllowed(haptics, MotionLevel.MINIMAL)
        performHapticIfAllowed(haptics, MotionLevel.OFF)
        assertEquals(listOf(HapticFeedbackType.LongPress), performed)
    }
}
