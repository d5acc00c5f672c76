/*
 * Carries one decoded habit definition.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty, zero, null or false; the duration_hint key maps to
 * durationHint.
 */
@Serializable
data class HabitDefinitionDto(
    val name: String = "",
    val freq: String = "",
    val target: Int = 0,
    @SerialName("duration_hint") val durationHint: Int? = null,
    val load: String? = null,
    val affinity: String? = null,
    val retired: Boolean = false
)
