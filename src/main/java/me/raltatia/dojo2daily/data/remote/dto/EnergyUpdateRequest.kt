/*
 * Body with one string field, serialized under the JSON key energy_after.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnergyUpdateRequest(
    @SerialName("energy_after") val energyAfter: String,
)
