/*
 * Serializable request body that sends a single day mode string under the JSON key day_mode.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModeSwitchRequest(
    @SerialName("day_mode") val dayMode: String,
)
