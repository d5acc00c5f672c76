/*
 * Serializable unfinished-task entry; role and note default to null when absent.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class IncompleteTaskEntryDto(
    val task: String,
    val role: String? = null,
    val reason: String,
    val note: String? = null
)
