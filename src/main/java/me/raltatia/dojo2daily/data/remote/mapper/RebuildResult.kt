/*
 * Bundles a rebuild's outcome: a burn rate plus lists of completed block ids, waypoints and
 * warnings, held as read-only properties.
 */
package me.raltatia.dojo2daily.data.remote.mapper

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.Warning
import me.raltatia.dojo2daily.domain.model.Waypoint

data class RebuildResult(
    val burnRate: Double,
    val completedBlockIds: List<BlockId>,
    val waypoints: List<Waypoint>,
    val warnings: List<Warning>,
)
