/*
 * Covers the daily dashboard's task and habit interactions against the harness server. Each test
 * seeds a ritual, acts through the UI and then calls harness.drain() before reading the server's
 * day document or task list. day() and task() re-read server state at each call, so assertions
 * always see the latest write. Tasks are scheduled, removed, dropped and undone. Habit suggestions
 * are committed, renamed, timed, completed and retconned. The minimal garden ticks, unticks and
 * uncommits a habit.
 */
package me.raltatia.dojo2daily.ui.daily

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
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

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TasksAndHabitsTest : AppUi() {
    private val today = LocalDate.now()
    private fun day() = harness.server.dayDocument(today)
    /**
     * single() fails the test if the server holds no task with that id, or more than one.
     */
    private fun task(id: String) = harness.server.taskList().single { it.id == id }

    /**
     * A missing CustomActions entry reads as null, and "== true" turns that into no match instead
     * of an error.
     */
    private fun hasCustomActionLabel(label: String) = SemanticsMatcher("has action $label") { node ->
        node.config.getOrElseNullable(SemanticsActions.CustomActions) { null }?.any { it.label == label } == true
    }

    private fun openTasks() {
        awaitText("Tasks due")
        compose.onNodeWithText("Tasks due").performClick()
        awaitText("Pay the electricity bill")
    }

    private fun openSuggestions() {
        compose.await(hasContentDescription("habit suggestions", substring = true))
        compose.onNodeWithContentDescription("habit suggestions", substring = true).performScrollTo().performClick()
    }

    @Test
    fun `a task is scheduled by a tap and taken out with undo, dropped by swipe and restored, and an id-less task is diagnosed`() {
        harness.seedRitual()
        openTasks()
        compose.onNodeWithText("Pay the electricity bill").performClick()
        awaitText("Added to plan")
        harness.drain()
        assertEquals(1, day().waypoints.count { it.taskRef == "t-bill" })

        awaitText("Pay the electricity bill", substring = false)
        // Once scheduled, the title shows in more than one place, so the first match is tapped to
        // take it back out.
        compose.onAllNodes(hasText("Pay the electricity bill"))[0].performScrollTo().performClick()
        awaitText("Removed from plan")
        compose.onNodeWithText("Undo").performClick()
        harness.drain()
        // After undo the waypoint must be back exactly once, not duplicated.
        assertEquals(1, day().waypoints.count { it.taskRef == "t-bill" })

        // The drop is reached through its accessibility custom action rather than a gesture.
        compose.onNode(hasCustomActionLabel("Drop 'Reply to Sam'")).performScrollTo().performCustomAccessibilityActionWithLabel("Drop 'Reply to Sam'")
        awaitText("\"Reply to Sam\" dropped")
        harness.drain()
        assertEquals("dropped", task("t-sam").state)
        compose.onNodeWithText("Undo").performClick()
        harness.drain()
        assertEquals("open", task("t-sam").state)

        compose.onNodeWithText("Water the plants").performScrollTo().performClick()
        // A task without an id cannot be scheduled, and tapping it only shows the diagnosis.
        awaitText("'Water the plants' has no id yet — run a sweep")
    }

    @Test
    fun `a sweep runs now, and reports a busy vault`() {
        harness.seedRitual()
        compose.await(hasContentDescription("Sweep now"))
        compose.onNodeWithContentDescription("Sweep now", useUnmergedTree = true).performClick()
        // The seeded data holds one task without an id, so the sweep reports one id assigned and
        // nothing captured.
        awaitText("Swept: 0 captured, 1 ids")
        assertTrue(harness.server.taskList().all { it.id != null })
        // Locking the server side makes the next sweep report the vault as busy.
        harness.server.locked = true
        compose.await(hasContentDescription("Sweep now"))
        compose.onNodeWithContentDescription("Sweep now", useUnmergedTree = true).performClick()
        awaitText("Vault is busy — try again shortly")
    }

    @Test
    fun `habit suggestions are committed by a tap, renamed first, or with a chosen duration`() {
        harness.seedRitual()
        openSuggestions()
        compose.onNodeWithText("Walk").performScrollTo().performClick()
        // A committed suggestion drops its "Commit" button, so waiting for that description to
        // vanish shows the commit went through.
        awaitNoDescription("Commit Walk")
        compose.onNodeWithContentDescription("Edit Read before committing").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Edit habit name").performTextClearance()
        compose.onNodeWithContentDescription("Edit habit name").performTextInput("Read a novel")
        compose.onNodeWithContentDescription("Edit habit name").performImeAction()
        awaitNoDescription("Commit Read")
        compose.onNodeWithContentDescription("Adjust Stretch duration, currently 15min").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Set duration to 30min").performClick()
        awaitNoDescription("Commit Stretch")
        harness.drain()
        val day = day()
        // Renaming changes only the waypoint label: the selected habit keeps its definition name
        // "Read" while the block reads "Read a novel".
        assertEquals(setOf("Walk", "Read", "Stretch"), day.selectedHabits!!.toSet())
        assertTrue(day.waypoints.any { it.label == "Read a novel" })
        assertEquals(30, day.waypoints.single { it.label == "Stretch" }.durationMin)
    }

    @Test
    fun `a suggested habit is completed inline by swipe, and another retconned by swipe and undone`() {
        harness.seedRitual()
        openSuggestions()
        // A right swipe on a suggestion commits it and ticks it in one step.
        compose.onNodeWithText("Walk").performScrollTo().performTouchInput { swipeRight() }
        awaitNoDescription("Commit Walk")
        harness.drain()
        assertEquals(true, day().habits.single { it.name == "Walk" }.ticked)

        // A left swipe asks for confirmation before it retcons the habit, raising its completed
        // count from 0 to 1 until undo.
        compose.onNodeWithText("Read").performScrollTo().performTouchInput { swipeLeft() }
        compose.onNodeWithText("Confirm").performClick()
        awaitText("Retconned Read")
        harness.drain()
        assertEquals(1, day().habits.single { it.name == "Read" }.completed)
        compose.onNodeWithText("Undo").performClick()
        harness.drain()
        assertEquals(0, day().habits.single { it.name == "Read" }.completed)
    }

    @Test
    fun `in the minimal garden a habit is ticked, unticked and uncommitted`() {
        harness.seedRitual(mode = "minimal", habits = listOf("Walk"))
        awaitText("Uncommit")
        // Taps are repeated until the ticked label appears, rather than relying on a single tap.
        repeatUntil(hasText("✓ Walk")) { compose.onNodeWithText("Walk").performScrollTo().performClick() }
        harness.drain()
        assertEquals(true, day().habits.single { it.name == "Walk" }.ticked)
        compose.onNodeWithText("✓ Walk").performClick()
        awaitText("Walk")
        harness.drain()
        assertEquals(false, day().habits.single { it.name == "Walk" }.ticked)
        compose.onNodeWithText("Uncommit").performClick()
        // The labels track the state: "✓ Walk" is ticked, "Walk" is committed but unticked, and "+
        // Walk" is not committed.
        awaitText("+ Walk")
        harness.drain()
        assertEquals(emptyList<String>(), day().selectedHabits)
    }
}
