/*
 * Tests the debug log under Robolectric. One test sends lines through AndroidLogger into DebugLog,
 * then drives DebugLogScreen's count, Refresh, Copy and Clear. The other test checks that
 * DebugRingBuffer drops its oldest entries. resetForTests runs before and after each test, because
 * DebugLog and DojoLogger.default are shared global state.
 */
package me.raltatia.dojo2core.kernel.log

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import me.raltatia.dojo2core.platform.log.AndroidLogger
import me.raltatia.dojo2core.ui.components.DebugLogScreen
import org.junit.After
import org.junit.Before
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
class DebugLogTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before and after each test, so a logger or entries set by one test do not reach the
     * next.
     */
    @Before @After fun reset() = resetForTests()

    @Test
    fun `lines logged through the android logger show on the debug log screen, which copies and clears`() {
        // Sets the global logger. The reset after the test restores it.
        DojoLogger.default = AndroidLogger
        DojoLogger.default.warn("Sync", "first line")
        DojoLogger.default.error("Sync", "second line", IllegalStateException("boom"))
        // An error line carries the tag in brackets, the level letter, the message, and the
        // throwable's class and message.
        assertTrue(DebugLog.snapshot().last().contains("[Sync] E second line: java.lang.IllegalStateException: boom"))

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DebugLogScreen() }
        compose.onNodeWithText("2 entries").assertExists()

        // The screen does not update on its own. The count stays at 2 until Refresh is pressed.
        DojoLogger.default.info("Sync", "third line")
        compose.onNodeWithText("2 entries").assertExists()
        compose.onNodeWithText("Refresh").performClick()
        compose.onNodeWithText("3 entries").assertExists()

        compose.onNodeWithText("Copy").performClick()
        // Copy puts the whole snapshot, joined by line breaks, on the clipboard as one text item.
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(DebugLog.snapshot().joinToString("\n"), clip)

        // Clear empties DebugLog itself, not only the screen, as the final assert on the snapshot
        // checks.
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("0 entries").assertExists()
        compose.onNodeWithText("(empty)").assertTextContains("(empty)")
        assertEquals(emptyList<String>(), DebugLog.snapshot())
    }

    @Test
    fun `the ring buffer keeps only its newest entries`() {
        // With room for two, appending "a", "b" and "c" drops "a". The kept lines are expected to
        // be numbered 1 and 2 and to end with "[T] b" and "[T] c".
        val buffer = DebugRingBuffer(maxEntries = 2)
        listOf("a", "b", "c").forEach { buffer.append("T", it) }
        val lines = buffer.snapshot()
        assertEquals(2, lines.size)
        assertTrue(lines[0].startsWith("1 ") && lines[0].endsWith("[T] b"))
        assertTrue(lines[1].startsWith("2 ") && lines[1].endsWith("[T] c"))
    }
}
