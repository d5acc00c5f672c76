/*
 * Request body for creating a task; only title is required, and every other field defaults to
 * null.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskCreateRequest(
    val title: String,
    val section: String? = null,
    val due: String? = null,
    val role: String? = null,
    val notes: List<String>? = null
)
