/*
 * Holds the day mode string read from the JSON field day_mode.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModeSwitchResponse(
    @SerialName("day_mode") val dayMode: String,
)
