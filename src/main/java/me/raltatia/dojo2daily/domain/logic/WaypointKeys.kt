package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * The waypoint key for the Detail list — blockId when available, else a positional key
 * built from the index, start, label and type.
 */
fun detailWaypointKey(index: Int, waypoint: Waypoint): String =
    waypoint.blockId?.value ?: "${index}_${waypoint.start}_${waypoint.label}_${waypoint.type}"

/**
 * The Glance list item key — blockId when available, else a positional key built from the
 * index, start and label. The index keeps the fallback unique when rows share a start and
 * label.
 */
fun glanceWaypointKey(index: Int, waypoint: Waypoint): String =
    waypoint.blockId?.value ?: "${index}_${waypoint.start}_${waypoint.label}"
