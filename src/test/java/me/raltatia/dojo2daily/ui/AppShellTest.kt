package me.raltatia.dojo2daily.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2daily.resolveMotionLevel
import me.raltatia.dojo2daily.resolveThemeDate
import me.raltatia.dojo2daily.testing.AppHarness
import me.raltatia.dojo2daily.testing.AppUi
import me.raltatia.dojo2daily.ui.settings.SettingsTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest : AppUi() {
    /**
     * Blocks on the store's first emission on every access, so each read sees what is persisted at
     * that moment.
     */
    private val settings get() = runBlocking { harness.container.settingsStore.settings.first() }

    @Test
    fun `the app starts on the Daily tab of today, and the theme date and motion level resolve`() {
        awaitText("Ritual starten")
        compose.onNodeWithText("Today").assertExists()
        compose.onNodeWithText("Daily").assertIsSelected()
        // Any result other than the parsed date must equal this fallback, which makes a wrong
        // fallback visible.
        val fallback = LocalDate.of(2026, 12, 17)
        // Surrounding spaces are trimmed before parsing when the flag is on.
        assertEquals(LocalDate.of(2026, 3, 1), resolveThemeDate(" 2026-03-01 ", true, fallback))
        // An impossible calendar day does not parse, so the fallback is returned.
        assertEquals(fallback, resolveThemeDate("2026-02-30", true, fallback))
        // With the flag off the given string is ignored even when it is valid.
        assertEquals(fallback, resolveThemeDate("2026-03-01", false, fallback))
        assertEquals(MotionLevel.OFF, resolveMotionLevel(CoreSettings(motionLevel = MotionLevel.OFF), compose.activity))
        // Default CoreSettings resolve to FULL motion on this activity.
        assertEquals(MotionLevel.FULL, resolveMotionLevel(CoreSettings(), compose.activity))
    }

    @Test
    fun `tabs switch, and Habits, Settings and the Debug log open and go back by arrow and system back`() {
        awaitText("Ritual starten")
        compose.onNodeWithText("Reflect").performClick()
        awaitTag("reflect-form")
        compose.onNodeWithText("Daily").performClick()
        awaitText("Ritual starten")

        compose.onNodeWithTag(RootTags.HABITS_ACTION).performClick()
        awaitText("Walk")
        compose.onNodeWithTag(RootTags.BACK).performClick()
        awaitText("Ritual starten")

        compose.onNodeWithTag(RootTags.SETTINGS_ACTION).performClick()
        // The Debug log entry sits below the fold, so it is scrolled into view before the click.
        compose.onNodeWithTag(SettingsTags.DEBUG_LOG).performScrollTo().performClick()
        awaitText("Debug Log")
        // The first back press leaves the Debug log for Settings, where the SAVE tag shows; the
        // second leaves Settings for Daily.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        awaitTag(SettingsTags.SAVE)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        awaitText("Ritual starten")

        // Without a server the Habits action is not offered and Daily asks for settings.
        runBlocking { harness.container.settingsStore.saveServerUrl(" ") }
        // A blank server URL counts as not configured, so Daily shows its settings card and the
        // toolbar drops the Habits action.
        awaitText("Not configured")
        compose.onNodeWithTag(RootTags.HABITS_ACTION).assertDoesNotExist()
    }

    @Test
    fun `settings are saved, a url without a scheme is refused, a blank key clears it, the motion level is kept`() {
        awaitText("Ritual starten")
        compose.onNodeWithTag(RootTags.SETTINGS_ACTION).performClick()
        awaitTag(SettingsTags.SAVE)
        val url = compose.onNodeWithText("Server URL")
        url.performTextClearance()
        // A value with no scheme is refused with a message and not saved.
        url.performTextInput("127.0.0.1:1")
        compose.onNodeWithTag(SettingsTags.SAVE).performScrollTo().performClick()
        awaitText("Server URL must start with http:// or https://")

        url.performTextClearance()
        url.performTextInput(harness.url)
        // Saving an empty key stores no key at all, which the null check below confirms.
        compose.onNodeWithText("API key").performTextClearance()
        compose.onNodeWithTag(SettingsTags.SAVE).performScrollTo().performClick()
        awaitText("Settings saved")
        assertEquals(harness.url, settings.serverUrl)
        assertNull(settings.apiKey)

        compose.onNodeWithText("API key").performTextInput(AppHarness.KEY)
        compose.onNodeWithText("Minimal").performScrollTo().performClick()
        compose.onNodeWithTag(SettingsTags.SAVE).performScrollTo().performClick()
        awaitText("Settings saved")
        // Polled for up to 5 s, because the level is read from the store and not from the screen.
        compose.waitUntil(5_000) { settings.motionLevel == MotionLevel.MINIMAL }
        assertEquals(AppHarness.KEY, settings.apiKey)
        // The API was rebuilt for the new settings: the Daily tab loads from the server again.
        compose.onNodeWithTag(RootTags.BACK).performClick()
        awaitText("Ritual starten")
        // The API is bound again after the save, so it must not be null.
        assertTrue(harness.container.ritualApi != null)
    }

    @Test
    fun `the debug log lists what the app logged, copies and clears it`() {
        awaitText("Ritual starten")
        // Logged straight through the app's default logger, so the line reaches the same log the
        // screen lists.
        DojoLogger.default.warn("AppShellTest", "a line from the app")
        compose.onNodeWithTag(RootTags.SETTINGS_ACTION).performClick()
        compose.onNodeWithTag(SettingsTags.DEBUG_LOG).performScrollTo().performClick()
        awaitText("a line from the app", substring = true)
        compose.onNodeWithText("Copy").performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Copied lines use the form tag in brackets, level letter, then message.
        assertTrue(clip.contains("[AppShellTest] W a line from the app"))
        compose.onNodeWithText("Clear").performClick()
        // After Clear the list shows its empty placeholder.
        awaitText("(empty)")
    }
}
