/*
 * Holds one warning from the server about the entry at index; a missing suggestion or
 * suggested_start decodes to null, and a missing kind decodes to "waypoint".
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WaypointWarningDto(
    val index: Int,
    val message: String,
    val suggestion: String? = null,
    @SerialName("suggested_start") val suggestedStart: String? = null,
    val kind: String = "waypoint",
)
