/*
 * Checks the failed-sync sheet by making a block's local changes unsendable, then stepping through
 * retry and dismiss. The first test deletes the block's waypoint on the server behind the app's
 * back. It then cycles the block's load and completes the block, so both queued operations are
 * refused and land in the DAO's failed set. The second test points the app at a dead address so
 * one edit stays queued, then restores the real server and pushes it through with "Retry now".
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.testing.AppUi
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FailedOpsTest : AppUi() {
    private val today = LocalDate.now()
    private val write = "blk-0000a001"
    /**
     * A getter, so the DAO is looked up through the harness container at each use rather than when
     * the test instance is built.
     */
    private val dao get() = harness.container.database.pendingOperationDao()

    /**
     * Scopes a matcher to nodes under this block's timeline tag, so text such as "medium"
     * elsewhere on screen cannot match. The unmerged tree is used so the block's inner text nodes
     * are visible one by one.
     */
    private fun inBlock(matcher: SemanticsMatcher) =
        compose.onNode(matcher and hasAnyAncestor(hasTestTag("timeline-block-$write")), useUnmergedTree = true)

    @Test
    fun `changes the server refuses show in the sheet from the sync dot, and are retried one and all, and dismissed`() {
        harness.seedRitual(blocks = listOf("Write report" to write))
        awaitTag("timeline-block-$write")
        // Deletes the waypoint straight through the API, so the app still shows the block while
        // the server no longer has it.
        check(harness.api.deleteWaypointById(BlockId(write), today.toString()).execute().isSuccessful)
        compose.waitForIdle()
        // Tapping the load label cycles it from medium to light, and that change is queued against
        // the deleted block.
        inBlock(androidx.compose.ui.test.hasText("medium")).performClick()
        awaitText("light")
        compose.onNodeWithTag("timeline-block-$write").performTouchInput { swipeRight() }
        awaitTag("energy-quick-tap")
        harness.drain()
        compose.await(hasContentDescription("Sync failed — tap for details"))
        compose.onNodeWithContentDescription("Sync failed — tap for details").performClick()
        awaitText("Changes not synced")
        // Both local changes are expected to be refused by the server and kept as failed, one per
        // kind.
        assertEquals(setOf("cycle_block_load", "complete_block"), runBlocking { dao.getFailed() }.map { it.operation }.toSet())
        awaitText("no longer exists on the server", substring = true)

        awaitText("Retry")
        // Retrying one row and then all of them must leave the same two failures, because the
        // block is still missing on the server.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Retry"))[0].performClick()
        harness.drain()
        awaitText("Retry all")
        compose.onNodeWithText("Retry all").performClick()
        harness.drain()
        val failed = runBlocking { dao.getFailed() }
        assertEquals(setOf("cycle_block_load", "complete_block"), failed.map { it.operation }.toSet())
        awaitText("Dismiss")
        compose.onAllNodes(androidx.compose.ui.test.hasText("Dismiss"))[0].performClick()
        // Dismissal is awaited rather than read at once, and exactly one entry must be gone.
        compose.waitUntil(10_000) { runBlocking { dao.getFailed() }.size == failed.size - 1 }
    }

    @Test
    fun `a change stuck retrying at the head of the queue is retried from the sheet`() {
        harness.seedRitual(intention = "Ship it", blocks = listOf("Write report" to write))
        awaitText("Ship it")
        // Starting and then shutting down a mock server yields a URL with nothing listening.
        // Requests there fail to connect, which the sheet reports as stalled rather than as a
        // refused change.
        val dead = MockWebServer().apply { start(); shutdown() }
        runBlocking { harness.container.settingsStore.saveServerUrl(dead.url("/").toString()) }
        // Changing the URL replaces the API binding, so the test waits until a binding exists and
        // the intention shows again before editing.
        compose.waitUntil(10_000) { harness.container.ritualApi != null && compose.onAllNodes(androidx.compose.ui.test.hasText("Ship it")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ship it").performClick()
        compose.onNodeWithTag(DashboardTags.INTENTION_FIELD).performTextClearance()
        compose.onNodeWithTag(DashboardTags.INTENTION_FIELD).performTextInput("Rest")
        compose.onNodeWithContentDescription("Save intention").performClick()
        awaitText("Rest")
        harness.drain()

        // Restoring the real server URL leaves the edit stuck at the head of the queue until
        // "Retry now" sends it.
        runBlocking { harness.container.settingsStore.saveServerUrl(harness.url) }
        compose.await(hasContentDescription("Sync stalled — tap for details"))
        compose.onNodeWithContentDescription("Sync stalled — tap for details").performClick()
        compose.onNodeWithText("Retry now").performClick()
        harness.drain()
        assertEquals("Rest", harness.server.dayDocument(today).intention)
    }
}
