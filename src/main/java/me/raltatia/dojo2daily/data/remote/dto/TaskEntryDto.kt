/*
 * Holds one serializable task entry: task is required, while role and note default to null.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskEntryDto(
    val task: String,
    val role: String? = null,
    val note: String? = null,
)
