package me.raltatia.dojo2daily.domain.logic

import java.time.LocalDate
import java.time.LocalTime

import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock

/**
 * A block is "late" when it has not been completed yet AND its scheduled start time
 * is in the past relative to [clockNow].
 *
 * @param waypoint The waypoint (block or vignette or break-buffer) to check.
 * @param viewedDate The date being displayed.
 * @param clockToday Returns today's date (e.g. `{ LocalDate.now() }`).
 * @param clockNow Returns the current local time (e.g. `{ LocalTime.now() }`).
 */
fun isLate(
    waypoint: Waypoint,
    viewedDate: LocalDate,
    clockToday: () -> LocalDate,
    clockNow: () -> LocalTime,
): Boolean {
    // Only relevant for today.
    if (viewedDate != clockToday()) return false
    // Only real blocks can be late (not vignettes or breaks).
    if (!waypoint.isBlock()) return false
    // Already done — not late.
    if (waypoint.completed == true) return false
    // Retconned — no longer countable.
    if (waypoint.retcon == true) return false
    // Compute absolute minutes for the block start.
    val startAbsolute = absoluteScheduleMinutes(waypoint.start, waypoint.dayOffset) ?: return false
    // The clock is read only after every cheaper early return has passed.
    val nowTime = clockNow()
    // Minutes since midnight, so 0..1439. Seconds are dropped, so 09:30:45 counts as 570.
    val nowAbsolute = nowTime.hour * 60 + nowTime.minute
    // Strict comparison: a block starting at 09:30 (570) becomes late only from 09:31 (571).
    return startAbsolute < nowAbsolute
}

/**
 * Returns true when the waypoint's [dayOffset] is ≥ 1, meaning its start
 * falls after midnight.
 */
fun isPastMidnight(waypoint: Waypoint): Boolean = waypoint.dayOffset >= 1
