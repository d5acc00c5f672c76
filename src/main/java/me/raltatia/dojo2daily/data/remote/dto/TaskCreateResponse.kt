/*
 * Holds the created task's id, which is null when the response omits it.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskCreateResponse(
    val id: String? = null
)
