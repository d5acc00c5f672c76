/*
 * Serializable request body for completing a day, with JSON keys day_mode and selected_habits
 * mapped to camelCase properties.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only selectedHabits and blocks have no default, so every caller must supply them.
 */
@Serializable
data class DailyCompleteRequest(
    @SerialName("day_mode")      val dayMode: String? = null,
    val kagami: KagamiCheckinDto? = null,
    val intention: String? = null,
    @SerialName("selected_habits") val selectedHabits: List<String>,
    val blocks: List<BlockDefDto>,
)
