package me.raltatia.dojo2daily.testing

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.ui.components.StateCardTags
import me.raltatia.dojo2daily.MainActivity
import org.junit.After
import org.junit.Rule
import org.robolectric.annotation.Config

/**
 * A test of the running app: the harness is set up before the rule launches MainActivity. The
 * screen is made tall only: a width qualifier makes a text field in a dialog never idle.
 */
@Config(qualifiers = "h1600dp")
abstract class AppUi {
    val harness = AppHarness()

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun closeHarness() = harness.close()

    /** Waits for [matcher]; on a timeout the screen's tree is printed, to tell what showed instead. */
    fun AndroidComposeTestRule<*, *>.await(matcher: SemanticsMatcher, timeoutMs: Long = 30_000) {
        val start = System.currentTimeMillis()
        var written = false
        try {
            waitUntil(timeoutMs) {
                // The test rule runs effects on an unconfined dispatcher, so the settings arrive on
                // the DataStore's thread; now and then that write races the first composition and
                // draws nothing. After 10 s on the not-configured card the settings are written again.
                if (!written && System.currentTimeMillis() - start > 10_000 &&
                    onAllNodes(hasTestTag(StateCardTags.NOT_CONFIGURED)).fetchSemanticsNodes().isNotEmpty() &&
                    runBlocking { harness.container.settingsStore.settings.first() }.serverUrl == harness.url
                ) {
                    written = true
                    System.err.println("Settings written again after 10 s on the not-configured card")
                    runBlocking { harness.container.settingsStore.saveServerUrl(" ").getOrThrow(); harness.container.settingsStore.saveServerUrl(harness.url).getOrThrow() }
                }
                onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            System.err.println(onRoot(useUnmergedTree = true).printToString())
            System.err.println(me.raltatia.dojo2core.kernel.log.DebugLog.snapshot().takeLast(150).joinToString("\n"))
            throw e
        }
    }

    /** Repeats a gesture until [matcher] shows, for gestures that a recomposition can cut short. */
    fun repeatUntil(matcher: SemanticsMatcher, attempts: Int = 3, gesture: () -> Unit) {
        repeat(attempts) {
            compose.waitForIdle()
            gesture()
            val shown = runCatching { compose.await(matcher, timeoutMs = 3_000) }.isSuccess
            if (shown) return
        }
        compose.await(matcher)
    }

    fun awaitText(text: String, substring: Boolean = false) = compose.await(hasText(text, substring = substring))

    fun awaitTag(tag: String) = compose.await(hasTestTag(tag))

    fun awaitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun awaitNoDescription(description: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasContentDescription(description, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /** Runs the queued sync, then waits for the cached day to show [text]. */
    fun syncAndAwait(text: String) {
        harness.drain()
        awaitText(text, substring = true)
    }
}
