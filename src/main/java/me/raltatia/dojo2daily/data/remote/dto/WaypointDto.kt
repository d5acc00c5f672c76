/*
 * Represents one waypoint decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * such as day_offset onto camelCase properties.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only label, start and type have no default, so decoding needs those keys; any other key may be
 * absent and then takes its default: null, or 0 for day_offset. For the nullable fields, an absent
 * key and an explicit null decode to the same value.
 */
@Serializable
data class WaypointDto(
    val label: String,
    val start: String,
    @SerialName("day_offset") val dayOffset: Int = 0,
    @SerialName("duration_min") val durationMin: Int? = null,
    @SerialName("adjusted_duration_min") val adjustedDurationMin: Int? = null,
    val load: String? = null,
    val completed: Boolean? = null,
    @SerialName("actual_min") val actualMin: Int? = null,
    val type: String,
    val anchor: String? = null,
    @SerialName("is_meal") val isMeal: Boolean? = null,
    @SerialName("meal_tag") val mealTag: String? = null,
    @SerialName("is_workout") val isWorkout: Boolean? = null,
    val retcon: Boolean? = null,
    @SerialName("block_id") val blockId: String? = null,
    @SerialName("block_type") val blockType: String? = null,
    val description: String? = null,
    val travel: Boolean? = null,
    @SerialName("task_ref") val taskRef: String? = null
)
