package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock

/**
 * Pure helpers for converting between domain block indices and
 * glance-waypoint indices (flat sequence index in the stored list).
 *
 * ## Block index types
 * - **domain block index**: sequential counter among real blocks only (0-based).
 * - **glance-waypoint index**: flat sequence index including vignettes and buffers.
 *
 * These differ when a day has vignettes / break buffers between blocks.
 */

/**
 * Given a list of waypoints, compute the *real block index* for each waypoint:
 * null if the waypoint is not a real block, or the sequential counter otherwise.
 *
 * Every real block encountered increments the counter.
 */
fun computeRealBlockIndices(waypoints: List<Waypoint>): List<Int?> {
    var blockIndex = 0
    // Post-increment gives the first block 0. Example: [block, vignette, block] maps to [0, null,
    // 1], while glanceBlockWaypointIndices gives [0, 2].
    return waypoints.map { wp ->
        if (wp.isBlock()) blockIndex++ else null
    }
}

/**
 * Returns the glance-waypoint indices that are real blocks (vignettes and buffers excluded).
 */
fun glanceBlockWaypointIndices(waypoints: List<Waypoint>): List<Int> =
    waypoints.mapIndexedNotNull { idx, wp -> if (wp.isBlock()) idx else null }
