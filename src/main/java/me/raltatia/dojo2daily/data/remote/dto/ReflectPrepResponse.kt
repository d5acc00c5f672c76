/*
 * Carries a date, a reflection_exists flag and task statuses, decoded from JSON.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the todays_tasks key is missing, the field decodes as an empty list.
 */
@Serializable
data class ReflectPrepResponse(
    val date: String,
    @SerialName("reflection_exists") val reflectionExists: Boolean,
    @SerialName("todays_tasks") val todaysTasks: List<TaskStatusDto> = emptyList(),
)
