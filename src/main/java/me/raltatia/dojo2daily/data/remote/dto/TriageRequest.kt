/*
 * Serializable wrapper carrying a list of task changes under the changes key.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TriageRequest(val changes: List<TaskChangeDto>)
