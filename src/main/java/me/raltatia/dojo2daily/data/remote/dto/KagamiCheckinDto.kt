/*
 * Holds a check-in payload for kotlinx.serialization, mapping the snake_case sleep keys onto
 * camelCase properties.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if either sleep field is missing, while absent pain or energy keys decode as
 * null.
 */
@Serializable
data class KagamiCheckinDto(
    @SerialName("sleep_quality") val sleepQuality: String,
    @SerialName("sleep_hours") val sleepHours: Double,
    val pain: Int? = null,
    val energy: String? = null,
)
