/*
 * Holds one due task read from JSON, where any field with a null default may be missing.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key days_overdue fills daysOverdue.
 */
@Serializable
data class TaskDueDto(
    val task: String,
    val role: String? = null,
    val due: String,
    val id: String? = null,
    @SerialName("days_overdue") val daysOverdue: Int? = null,
)
