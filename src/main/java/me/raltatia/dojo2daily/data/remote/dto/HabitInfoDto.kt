/*
 * Holds one habit entry decoded from JSON with kotlinx.serialization: progress counts, an urgency
 * value and optional scheduling hints.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the first five keys is absent; the other properties default to null,
 * and SerialName maps their snake_case JSON keys.
 */
@Serializable
data class HabitInfoDto(
    val name: String,
    val completed: Int,
    val target: Int,
    val urgency: HabitUrgencyDto,
    val freq: String,
    @SerialName("block_id") val blockId: String? = null,
    val group: String? = null,
    val lift: String? = null,
    val role: String? = null,
    val ticked: Boolean? = null,
    val affinity: String? = null,
    @SerialName("duration_hint") val durationHint: Int? = null,
    val load: String? = null,
    @SerialName("after_constraint") val afterConstraint: String? = null,
    @SerialName("before_constraint") val beforeConstraint: String? = null,
    @SerialName("pre_ritual") val preRitual: Boolean? = null,
)
