package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One section of backlog tasks, with an optional [heading].
 */
@Serializable
data class TaskSectionDto(
    val heading: String? = null,
    val tasks: List<BacklogTaskDto> = emptyList(),
)
