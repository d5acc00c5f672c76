package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so callers can omit any of them.
 */
@Serializable
data class WeeklyReflectRequest(
    val wins: List<String> = emptyList(),
    val friction: List<String> = emptyList(),
    val theme: String = "",
    val overwrite: Boolean = false,
)
