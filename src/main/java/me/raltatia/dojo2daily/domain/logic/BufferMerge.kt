package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBreakBuffer
import me.raltatia.dojo2daily.domain.model.isFreeTime

/**
 * Buffer-merge logic: a break followed by a free-time waypoint merges into a single buffer.
 *
 * The buffer card displays a combined duration (break + free time).
 */

/** True when [breakWp] is a break-buffer immediately followed by [freeTimeWp]. */
private fun isBreakFreeTimePair(breakWp: Waypoint, freeTimeWp: Waypoint): Boolean =
    breakWp.isBreakBuffer() && freeTimeWp.isFreeTime()

/**
 * If [waypoints][index] is a break-buffer followed by a free-time waypoint,
 * return that free-time waypoint; otherwise null.
 */
fun mergedFreeTimeFor(waypoints: List<Waypoint>, index: Int): Waypoint? {
    // getOrNull makes out-of-range indices and the last element yield null, since there is no next
    // waypoint.
    val wp = waypoints.getOrNull(index) ?: return null
    val next = waypoints.getOrNull(index + 1) ?: return null
    if (isBreakFreeTimePair(wp, next)) return next
    return null
}

/**
 * True when [waypoints][index] is a free-time waypoint whose preceding waypoint is a break —
 * i.e. the render should skip emitting it separately (it was already merged into the break's
 * display row).
 */
fun shouldSkipAsMergedFreeTime(waypoints: List<Waypoint>, index: Int): Boolean {
    // At index 0 the previous index is -1, which getOrNull turns into null, so the first waypoint
    // is never skipped.
    val prev = waypoints.getOrNull(index - 1) ?: return false
    val wp = waypoints.getOrNull(index) ?: return false
    // Same test as mergedFreeTimeFor with the pair shifted by one, so each merged free-time row is
    // shown once, inside the break row.
    return isBreakFreeTimePair(prev, wp)
}

/** Build the display info for a merged break + free-time buffer pair. */
fun mergedBufferInfo(breakWp: Waypoint, freeTime: Waypoint): MergedBufferInfo {
    // A missing duration counts as 0. Example: break 10 with free time null gives "10min".
    val total = (breakWp.durationMin ?: 0) + (freeTime.durationMin ?: 0)
    return MergedBufferInfo(total, "${total}min")
}

/**
 * Buffer text to render for a single buffer waypoint on its own: for the fixed
 * `Break`/`Free time` labels with a duration, the duration; otherwise the label.
 */
fun bufferDisplayText(waypoint: Waypoint): String? {
    // Exact, case-sensitive label match. Any other label, including a null one, is returned
    // unchanged.
    if ((waypoint.label == "Break" || waypoint.label == "Free time") && waypoint.durationMin != null) {
        return "${waypoint.durationMin}min"
    }
    return waypoint.label
}
