/*
 * Serializable record of one backlog task; fields missing from the input take the declared
 * defaults.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only id, due, dropped and role can be null.
 */
@Serializable
data class BacklogTaskDto(
    val id: String? = null,
    val title: String = "",
    val state: String = "open",
    val due: String? = null,
    val dropped: String? = null,
    val role: String? = null,
    val notes: List<String> = emptyList()
)
