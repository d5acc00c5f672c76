/*
 * Serializable record pairing a task string with its completed flag.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskStatusDto(
    val task: String,
    val completed: Boolean,
)
