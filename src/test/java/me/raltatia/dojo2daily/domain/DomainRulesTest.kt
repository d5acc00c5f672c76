/*
 * Checks the pure domain rules with fixed inputs: time parsing and label times, lateness,
 * estimated starts, merging of buffers, burn-rate text, habit urgency, retry backoff,
 * rescheduling, suggestion sections, warning grouping and editable text. None of it needs Android
 * or the network. Times are given as minutes after midnight.
 */
package me.raltatia.dojo2daily.domain

import java.time.LocalDate
import java.time.LocalTime
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.label.extractAtTime
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.logic.EstimatedStart
import me.raltatia.dojo2daily.domain.logic.RescheduleOp
import me.raltatia.dojo2daily.domain.logic.RescheduleOutcome
import me.raltatia.dojo2daily.domain.logic.SuggestionSection
import me.raltatia.dojo2daily.domain.logic.bannerWarnings
import me.raltatia.dojo2daily.domain.logic.burnRateDescription
import me.raltatia.dojo2daily.domain.logic.composeStartAt
import me.raltatia.dojo2daily.domain.logic.computeSuggestionSections
import me.raltatia.dojo2daily.domain.logic.editableText
import me.raltatia.dojo2daily.domain.logic.estimateStarts
import me.raltatia.dojo2daily.domain.logic.formatBurnRate
import me.raltatia.dojo2daily.domain.logic.formatRetconTime
import me.raltatia.dojo2daily.domain.logic.groupWarningsByIndex
import me.raltatia.dojo2daily.domain.logic.habitUrgency
import me.raltatia.dojo2daily.domain.logic.habitsForSection
import me.raltatia.dojo2daily.domain.logic.isLate
import me.raltatia.dojo2daily.domain.logic.mergedBufferInfo
import me.raltatia.dojo2daily.domain.logic.mergedFreeTimeFor
import me.raltatia.dojo2daily.domain.logic.normaliseStartAt
import me.raltatia.dojo2daily.domain.logic.normaliseStartAtWithOffset
import me.raltatia.dojo2daily.domain.logic.parseHhMm
import me.raltatia.dojo2daily.domain.logic.rescheduleTomorrow
import me.raltatia.dojo2daily.domain.logic.retryBackoffSec
import me.raltatia.dojo2daily.domain.logic.shouldSkipAsMergedFreeTime
import me.raltatia.dojo2daily.domain.logic.suggestionInsertionPoints
import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.HabitUrgency
import me.raltatia.dojo2daily.domain.model.Warning
import me.raltatia.dojo2daily.domain.model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    /**
     * Builds a block waypoint with defaults that each test overrides. A null id gives a null
     * BlockId.
     */
    private fun block(label: String, start: String, dur: Int? = 30, id: String? = "blk-0000000a", done: Boolean? = null, dayOffset: Int = 0, anchor: String? = null, load: String? = "medium") =
        Waypoint(label = label, start = start, dayOffset = dayOffset, durationMin = dur, load = load, completed = done, type = Waypoint.TYPE_BLOCK, anchor = anchor, blockId = id?.let(::BlockId))

    private fun habit(name: String, affinity: String?) =
        HabitInfo(name, BlockId("blk-$name"), 0, 3, HabitUrgency.OPTIONAL, "3 weekly", affinity = affinity)

    @Test
    fun `time grammar parses, canonicalises and composes starts and label times`() {
        // 8 × 60 + 20 gives 500 minutes.
        assertEquals(500, parseHhMm("08:20"))
        // A one-digit minute, 24:00, minute 60 and non-ASCII digits are all rejected.
        assertEquals(listOf(null, null, null, null), listOf("8:5", "24:00", "08:60", "٠٨:٢٠").map(::parseHhMm))
        // Three bare digits are padded to HH:MM, but a three-digit minute is rejected.
        assertEquals("08:20", normaliseStartAt("820"))
        assertNull(normaliseStartAt("8:055"))
        assertEquals(2, normaliseStartAtWithOffset("02:10+2")!!.dayOffset)
        assertEquals("02:10+2", normaliseStartAtWithOffset(" 2:10+2 ")!!.canonical)
        // An offset of +0 is rejected, while +2 is kept, and spaces around the value are trimmed.
        assertNull(normaliseStartAtWithOffset("02:10+0"))
        // Only the start "09:30+1" is taken from the @ range.
        assertEquals("09:30+1", extractAtTime("Deep work @0930+1-1000"))
        assertNull(extractAtTime("Gym @2561"))
        assertEquals("Deep work", stripAtTime("Deep work @0930-1000"))
        // An invalid @ time is not a label time, so it is left in the label.
        assertEquals("Gym @2561", stripAtTime("Gym @2561"))
        assertEquals("Read book", stripNeededToken("Read  [NEEDED] book"))
        assertEquals("9:13am", formatRetconTime(LocalTime.of(9, 13)))
    }

    @Test
    fun `a block is late only today, unfinished and past its start`() {
        val today = LocalDate.of(2026, 12, 17)
        val wp = block("Focus", "09:30")
        fun late(w: Waypoint, date: LocalDate = today, now: LocalTime = LocalTime.of(9, 31)) = isLate(w, date, { today }, { now })
        assertTrue(late(wp))
        // At 9:30:59 the 09:30 block is not yet late, but at 9:31 it is.
        assertFalse(late(wp, now = LocalTime.of(9, 30, 59)))
        assertFalse(late(wp, date = today.minusDays(1)))
        assertFalse(late(wp.copy(completed = true)))
        // A buffer, a block on the next day, a completed block and any day other than today are
        // never late.
        assertFalse(late(wp.copy(type = Waypoint.TYPE_BUFFER)))
        assertFalse(late(wp.copy(dayOffset = 1)))
    }

    @Test
    fun `estimated starts cascade from the last finished block`() {
        val waypoints = listOf(
            block("Done", "08:00", dur = 60, id = "blk-00000001", done = true),
            block("Next", "09:00", dur = 30, id = "blk-00000002"),
            block("Fixed", "09:10", dur = 30, id = "blk-00000003", anchor = "09:10"),
            block("After", "09:40", dur = 20, id = "blk-00000004"),
        )
        // With no burn rate there are no estimates.
        assertEquals(emptyMap<BlockId, EstimatedStart>(), estimateStarts(waypoints, null, 600) {})
        // The clock is set to 9:20, which is 560 minutes, after the first block finished.
        val est = estimateStarts(waypoints, 1.0, nowMinutes = 9 * 60 + 20) {}
        // Next is estimated at 560, so it ends at 590. Fixed keeps its anchored 550, and its
        // second value of 40 equals 590 minus 550.
        assertEquals(EstimatedStart(560), est[BlockId("blk-00000002")])
        assertEquals(EstimatedStart(550, 40), est[BlockId("blk-00000003")])
        assertEquals(EstimatedStart(560), est[BlockId("blk-00000004")])
    }

    @Test
    fun `a break followed by free time merges into one buffer`() {
        val breakWp = Waypoint(label = "Break", start = "10:00", durationMin = 10, type = Waypoint.TYPE_BUFFER)
        val free = Waypoint(label = "Free time", start = "10:10", durationMin = 25, type = Waypoint.TYPE_GAP)
        val list = listOf(breakWp, free, block("X", "10:35"))
        // The break at index 0 takes the free time after it, and the free time itself is skipped
        // when listing.
        assertEquals(free, mergedFreeTimeFor(list, 0))
        assertNull(mergedFreeTimeFor(list, 1))
        assertTrue(shouldSkipAsMergedFreeTime(list, 1))
        assertFalse(shouldSkipAsMergedFreeTime(list, 0))
        // 10 + 25 gives 35 minutes.
        assertEquals("35min", mergedBufferInfo(breakWp, free).displayText)
    }

    @Test
    fun `burn rate, habit urgency and retry backoff follow their tables`() {
        assertEquals("1.50×", formatBurnRate(1.5))
        // 1.004 is within on-pace, 0.88 gives 12% faster and 1.07 gives 7% slower.
        assertEquals(listOf("on pace", "running 12% faster", "running 7% slower"), listOf(1.004, 0.88, 1.07).map(::burnRateDescription))
        // Two completions remain with two days left, so the habit is NEEDED. With three days left
        // it is TIGHT, and once completed reaches the target it is OPTIONAL.
        assertEquals(HabitUrgency.NEEDED, habitUrgency(daysRemainingInWeek = 2, target = 4, completed = 2))
        assertEquals(HabitUrgency.TIGHT, habitUrgency(3, 4, 2))
        assertEquals(HabitUrgency.OPTIONAL, habitUrgency(0, 4, 5))
        // The backoff is 5 s for attempts 0 and 1, then doubles, and is capped at 30 s from
        // attempt 4.
        assertEquals(listOf(5, 5, 10, 20, 30, 30), listOf(0, 1, 2, 3, 4, 9).map(::retryBackoffSec))
    }

    @Test
    fun `reschedule to tomorrow adds the cleaned block, then deletes today's, or says what is missing`() {
        val today = LocalDate.of(2026, 12, 31)
        // The label carries the [NEEDED] token and an @ time, and both must be stripped.
        val wp = block("Write [NEEDED] @0930", "09:30", dur = 45, anchor = "09:30+1")
        val ops = (rescheduleTomorrow(wp, today) as RescheduleOutcome.Scheduled).ops
        val add = ops[0] as RescheduleOp.AddBlock
        // December 31 rolls over to January 1 of the next year.
        assertEquals(LocalDate.of(2027, 1, 1), add.date)
        // The new block keeps the load and duration and starts at 09:30, with no +1 offset.
        assertEquals(listOf("Write", "medium", 45, "09:30"), listOf(add.def.label, add.def.load, add.def.durationMin, add.def.startAt))
        // The delete comes second, so today's block is removed only after the add.
        assertEquals(RescheduleOp.DeleteBlock(today, BlockId("blk-0000000a")), ops[1])
        // Without an id the old block cannot be deleted. A zero duration or a missing load makes
        // the block Incomplete.
        assertEquals(RescheduleOutcome.MissingBlockId, rescheduleTomorrow(wp.copy(blockId = null), today))
        assertEquals(RescheduleOutcome.Incomplete, rescheduleTomorrow(wp.copy(durationMin = 0), today))
        assertEquals(RescheduleOutcome.Incomplete, rescheduleTomorrow(wp.copy(load = null), today))
    }

    @Test
    fun `suggestion sections follow the meals, and habits land in their affinity's section`() {
        val meal = Waypoint(label = "Lunch @1200", start = "12:00", type = Waypoint.TYPE_BLOCK, isMeal = true, mealTag = "Lunch")
        val end = Waypoint(label = "End", start = "22:00", type = Waypoint.TYPE_END)
        val waypoints = listOf(block("A", "09:00"), meal, end)
        val sections = computeSuggestionSections(waypoints)
        // One meal gives a section before it, then Wind-down, then a final Habits section.
        assertEquals(listOf("Before Lunch", "Wind-down", "Habits"), sections.map { it.label })
        assertEquals(mapOf(1 to listOf(0), 2 to listOf(1, 2)), suggestionInsertionPoints(waypoints))
        val habits = listOf(habit("walk", "pre-lunch"), habit("stretch", null), habit("tea", "pre-tea"), habit("read", "pre-bed"))
        // A habit with no affinity is listed with "pre-lunch". An affinity with no matching
        // section, here "pre-tea", goes to the orphan section.
        assertEquals(listOf("walk", "stretch"), habitsForSection(habits, "pre-lunch", sections).map { it.name })
        assertEquals(listOf("tea"), habitsForSection(habits, SuggestionSection.AFFINITY_ORPHAN, sections).map { it.name })
        // With only the end waypoint, the single section is Habits.
        assertEquals(listOf(SuggestionSection("Habits", null)), computeSuggestionSections(listOf(end)))
    }

    @Test
    fun `warnings group by waypoint, banners go apart and out-of-range ones are dropped`() {
        val warnings = listOf(Warning(1, "late"), Warning(9, "lost"), Warning(0, "day", kind = Warning.KIND_BANNER), Warning(1, "tight"))
        val dropped = mutableListOf<Warning>()
        // Three waypoints make 0..2 the valid range, so index 9 goes to the callback, and the
        // banner is left out of the grouping.
        assertEquals(mapOf(1 to listOf(warnings[0], warnings[3])), groupWarningsByIndex(warnings, 3) { dropped += it })
        assertEquals(listOf(warnings[1]), dropped)
        assertEquals(listOf(warnings[2]), bannerWarnings(warnings))
    }

    @Test
    fun `editable text gives a block its time range and buffers their minutes`() {
        val failures = mutableListOf<String>()
        // A start of 23:30 with 60 minutes wraps the end to 0030.
        assertEquals("Focus @2330-0030", editableText(block("Focus @2330", "23:30", dur = 60)) { failures += it })
        // An unparsable start falls back to the anchor and reports one failure.
        assertEquals("Focus @0715", editableText(block("Focus", "??", dur = 60, anchor = "07:15")) { failures += it })
        assertEquals(1, failures.size)
        // A buffer or gap with no duration is shown with 20 or 30 minutes.
        assertEquals("Break 20min", editableText(Waypoint(label = "Break", start = "10:00", type = Waypoint.TYPE_BUFFER)) {})
        assertEquals("Free time 30min", editableText(Waypoint(label = "Free time", start = "10:00", type = Waypoint.TYPE_GAP)) {})
    }
}
