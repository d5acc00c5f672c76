package me.raltatia.dojo2daily.domain.logic

import java.util.Locale

import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock

/** Sum of (actual - planned) minutes over the completed blocks in [waypoints]. */
fun driftMinutes(waypoints: List<Waypoint>): Int =
    waypoints.filter { it.isBlock() && it.completed == true }
        .sumOf { wp ->
            val actual = wp.actualMin
            val planned = wp.durationMin
            // A completed block missing either figure adds zero rather than voiding the whole sum.
            if (actual != null && planned != null) actual - planned else 0
        }

/** `+Nmin` / `-Nmin` for the difference between [actualMin] and [plannedMin]; null when none. */
fun deltaLabel(plannedMin: Int, actualMin: Int?): String? {
    if (actualMin == null) return null
    val delta = actualMin - plannedMin
    // A zero delta yields null, like a missing actual. A negative delta already carries its minus
    // sign, e.g. -5min.
    if (delta == 0) return null
    return if (delta > 0) "+${delta}min" else "${delta}min"
}

/**
 * The projected-end clock: `start_at + driftMin`, measured on the day axis
 * (startAt + 1440 × startDayOffset), split back into an `HH:MM` time and a day offset.
 * A parse failure is reported through [onParseFailure] and yields null; a negative absolute
 * minute also yields null.
 */
fun projectedEnd(
    startAt: String,
    driftMin: Int,
    startDayOffset: Int = 0,
    onParseFailure: (String) -> Unit,
): ProjectedEnd? {
    val startMin = parseHhMm(startAt) ?: run {
        onParseFailure("projectedEnd parse failed for '$startAt'")
        return null
    }
    val total = (startDayOffset * 1440) + startMin + driftMin
    // A negative drift that reaches back before day 0's midnight yields null.
    if (total < 0) return null
    // 23:30 on day 0 with 45 min drift gives 1455, which becomes 00:15 on day offset 1.
    val dayOffset = Math.floorDiv(total, 1440)
    val m = Math.floorMod(total, 1440)
    return ProjectedEnd(String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60), dayOffset)
}
