/*
 * Serializable response holding task sections and warnings; either field missing from input
 * decodes as an empty list.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TasksResponse(
    val sections: List<TaskSectionDto> = emptyList(),
    val warnings: List<String> = emptyList(),
)
