/*
 * Decodes the server's rebuild result: burn_rate and waypoints must be present, while
 * completed_block_ids and warnings become empty lists when omitted.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WaypointsRebuildResponse(
    @SerialName("burn_rate") val burnRate: Double,
    @SerialName("completed_block_ids") val completedBlockIds: List<String> = emptyList(),
    val waypoints: List<WaypointDto>,
    val warnings: List<WaypointWarningDto> = emptyList(),
)
