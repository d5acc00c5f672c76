package me.raltatia.dojo2daily.ui.daily

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import java.time.LocalDate
import me.raltatia.dojo2daily.testing.AppUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyActionsTest : AppUi() {
    /**
     * Captured once per test; every seed and server lookup uses this day.
     */
    private val today = LocalDate.now()
    /**
     * Block id given to the seeded "Write report" block, so rows and server waypoints can be
     * matched by id.
     */
    private val write = "blk-0000a001"
    /**
     * Reads the server's copy of today's note and returns the first waypoint with the id; it
     * throws if the block is not there.
     */
    private fun serverBlock(id: String = write) = harness.server.dayDocument(today).waypoints.first { it.blockId == id }

    /**
     * Looks only inside the timeline row tagged with the block id, in the unmerged tree, so
     * controls nested in that row can be matched.
     */
    private fun inBlock(id: String, matcher: SemanticsMatcher) =
        compose.onNode(matcher and hasAnyAncestor(hasTestTag("timeline-block-$id")), useUnmergedTree = true)

    /**
     * Opens the Write report block's action menu and picks the item with the given label.
     */
    private fun blockMenu(item: String) {
        inBlock(write, hasContentDescription("Block actions")).performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun `an appointment is added and edited before the ritual, an empty label and a bad start are refused`() {
        awaitText("Ritual starten")
        compose.onNodeWithText("+ Termin hinzufügen").performClick()
        compose.onNodeWithText("appointment").performClick()
        // With the label still empty the dialog does not allow adding.
        compose.onNodeWithText("Add block").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Block label").performTextInput("Dentist")
        // A four-digit time whose hour is out of range is refused, so adding stays disabled.
        compose.onNodeWithContentDescription("Block start time").performTextInput("2599")
        compose.onNodeWithText("Add block").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Block start time").performTextClearance()
        // A valid four-digit input is stored as an hour:minute anchor, 1030 becoming 10:30 as
        // asserted below.
        compose.onNodeWithContentDescription("Block start time").performTextInput("1030")
        compose.onNodeWithText("Add block").performClick()
        awaitText("Dentist")
        // The edit is only queued locally; drain pushes it to the server before the server is
        // read.
        harness.drain()
        // single fails if the appointment was written twice.
        val added = harness.server.dayDocument(today).waypoints.single { it.label == "Dentist" }
        assertEquals(listOf("appointment", "10:30"), listOf(added.blockType, added.anchor))

        // Tapping an appointment row opens its editor with the label prefilled.
        compose.onNodeWithText("Dentist").performClick()
        compose.onNodeWithContentDescription("Block label").performTextClearance()
        compose.onNodeWithContentDescription("Block label").performTextInput("Dentist visit")
        compose.onNodeWithText("Save block").performClick()
        awaitText("Dentist visit")
        harness.drain()
        assertEquals("Dentist visit", serverBlock(added.blockId!!).label)
    }

    @Test
    fun `the intention is set and edited, the mode switched and the ritual reset after its confirmation`() {
        // A ritual seeded without an intention makes the dashboard offer to set one.
        harness.seedRitual(intention = null, blocks = listOf("Write report" to write))
        awaitText("+ Set my intention")
        compose.onNodeWithText("+ Set my intention").performClick()
        compose.onNodeWithTag(DashboardTags.INTENTION_FIELD).performTextInput("Be calm")
        compose.onNodeWithContentDescription("Save intention").performClick()
        awaitText("Be calm")
        // Tapping the shown intention reopens the field for editing.
        compose.onNodeWithText("Be calm").performClick()
        compose.onNodeWithTag(DashboardTags.INTENTION_FIELD).performTextClearance()
        compose.onNodeWithTag(DashboardTags.INTENTION_FIELD).performTextInput("Be kind")
        compose.onNodeWithContentDescription("Save intention").performClick()
        compose.onNodeWithText("↓ Switch to Minimal").performScrollTo().performClick()
        awaitText("↑ Switch to Structured")
        harness.drain()
        // The server holds the last intention and the new mode together after one drain.
        assertEquals("Be kind" to "minimal", harness.server.dayDocument(today).let { it.intention to it.dayMode })

        compose.onNodeWithText("Reset Ritual").performScrollTo().performClick()
        // Reset needs its confirmation; the dashboard then returns to the start-ritual prompt.
        compose.onNodeWithTag(DashboardTags.RESET_CONFIRM).performClick()
        awaitText("Ritual starten")
        harness.drain()
        // After the reset the server's note no longer has a day mode.
        assertEquals(null, harness.server.dayDocument(today).dayMode)
    }

    @Test
    fun `a block is added and edited, and a block's text is saved as a task due today`() {
        harness.seedRitual(blocks = listOf("Write report" to write))
        awaitTag("timeline-add-block")
        compose.onNodeWithTag("timeline-add-block").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Block label").performTextInput("Gym")
        // An empty duration disables Add block just as an empty label does.
        compose.onNodeWithContentDescription("Block duration in minutes").performTextClearance()
        compose.onNodeWithText("Add block").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Block duration in minutes").performTextInput("45")
        compose.onNodeWithText("Add block").performClick()
        awaitText("Gym")
        blockMenu("Edit")
        compose.onNodeWithContentDescription("Block label").performTextClearance()
        compose.onNodeWithContentDescription("Block label").performTextInput("Write the report")
        compose.onNodeWithText("Save block").performClick()
        awaitText("Write the report")
        harness.drain()
        val day = harness.server.dayDocument(today)
        // The new block keeps the 45 minutes entered, not the field's default.
        assertEquals(45, day.waypoints.single { it.label == "Gym" }.durationMin)
        assertEquals("Write the report", serverBlock().label)

        compose.onNodeWithTag("timeline-add-block").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Block label").performTextInput("Buy milk")
        // Saving as a task takes two clicks: the button with the clipboard icon, then the control
        // labelled without it.
        compose.onNodeWithText("📋 Save to Tasks").performClick()
        compose.onNodeWithText("Save to Tasks").performClick()
        awaitText("Saved to Tasks")
        harness.drain()
        // The task's due value is today's ISO date string.
        assertEquals(today.toString(), harness.server.taskList().single { it.title == "Buy milk" }.due)
    }

    @Test
    fun `a block is completed by swipe with its energy, undone, retconned and the retcon undone from the snackbar and the row`() {
        harness.seedRitual(blocks = listOf("Write report" to write))
        awaitTag("timeline-block-$write")
        // A swipe can be cut short by recomposition, so it is repeated until the energy quick-tap
        // appears.
        repeatUntil(hasTestTag("energy-quick-tap")) { compose.onNodeWithTag("timeline-block-$write").performTouchInput { swipeRight() } }
        compose.onNodeWithText("green").performClick()
        // Waits until the server records the chosen energy for this block, then drains to push the
        // completion.
        compose.waitUntil(10_000) { harness.server.energyAfter(today, write) == "green" }
        harness.drain()
        assertEquals(true, serverBlock().completed)

        // Tapping a completed row undoes the completion.
        compose.onNodeWithText("Write report").performClick()
        harness.drain()
        assertEquals(false, serverBlock().completed)

        // A left swipe asks for confirmation before it retcons the block.
        compose.onNodeWithTag("timeline-block-$write").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Confirm").performClick()
        awaitText("Retconned Write report")
        // Undo in the snackbar reverts the retcon, so the block stays uncompleted on the server.
        compose.onNodeWithText("Undo").performClick()
        awaitGone("retconned")
        harness.drain()
        assertEquals(false, serverBlock().completed)

        // Repeated for the same reason as the right swipe, until the confirmation shows.
        repeatUntil(hasText("Confirm")) { compose.onNodeWithTag("timeline-block-$write").performTouchInput { swipeLeft() } }
        compose.onNodeWithText("Confirm").performClick()
        awaitText("retconned", substring = true)
        harness.drain()
        assertEquals(true, serverBlock().retcon)
        // Tapping a retconned row clears the retcon, and the server's flag becomes null rather
        // than false.
        compose.onNodeWithText("Write report").performClick()
        awaitGone("retconned")
        harness.drain()
        assertEquals(null, serverBlock().retcon)
    }

    @Test
    fun `a block's load cycles, its text is edited, it is deleted and restored, moved to tomorrow, the day reflows and the view toggles`() {
        harness.seedRitual(blocks = listOf("Write report" to write, "Read papers" to "blk-0000a002"))
        awaitTag("timeline-block-$write")
        // A tap on the load chip steps it from medium to light; repeated in case recomposition
        // drops the tap.
        repeatUntil(hasText("light")) { inBlock(write, hasText("medium")).performClick() }
        blockMenu("Edit text")
        compose.onNode(hasSetTextAction() and hasTestTag("waypoint-text-field")).performTextClearance()
        // A time written after @ in the text becomes the anchor, 1400 giving 14:00, while the
        // label keeps the whole text.
        compose.onNode(hasSetTextAction() and hasTestTag("waypoint-text-field")).performTextInput("Write report @1400")
        compose.onNodeWithText("Save").performClick()
        harness.drain()
        assertEquals(listOf("light", "Write report @1400", "14:00"), serverBlock().let { listOf(it.load, it.label, it.anchor) })

        // Delete shows a snackbar with Undo, and Undo brings the block back.
        blockMenu("Delete")
        awaitText("removed", substring = true)
        compose.onNodeWithText("Undo").performClick()
        harness.drain()
        // Matched by prefix because the label now carries the @ time.
        assertTrue(harness.server.dayDocument(today).waypoints.any { it.label.startsWith("Write report") })

        // The second seeded block is moved, so it leaves today's note and appears in tomorrow's.
        inBlock("blk-0000a002", hasContentDescription("Block actions")).performClick()
        compose.onNodeWithText("→ tomorrow").performClick()
        harness.drain()
        assertTrue(harness.server.dayDocument(today).waypoints.none { it.blockId == "blk-0000a002" })
        assertTrue(harness.server.dayDocument(today.plusDays(1)).waypoints.any { it.label == "Read papers" })

        // Reflow is only tapped here; the test asserts nothing about the new order.
        compose.onNodeWithTag("timeline-reflow").performClick()
        // Switching to the glance view brings up the icon that toggles back to detail.
        compose.onNodeWithContentDescription("Show glance").performClick()
        awaitTag(TimelineTags.TOGGLE_DETAIL_ICON)
    }
}
