package me.raltatia.dojo2daily.domain.model

/** Named predicates so call-sites avoid raw string comparisons on [Waypoint.type] / [Waypoint.label]. */

/** True when this waypoint is a block. */
fun Waypoint.isBlock(): Boolean = type == Waypoint.TYPE_BLOCK

/** True when this waypoint is the break buffer. */
fun Waypoint.isBreakBuffer(): Boolean =
    type == Waypoint.TYPE_BUFFER && label == Waypoint.LABEL_BREAK

/** True when this waypoint is a free-time buffer or gap. */
fun Waypoint.isFreeTime(): Boolean =
    (type == Waypoint.TYPE_BUFFER || type == Waypoint.TYPE_GAP) && label == Waypoint.LABEL_FREE_TIME
