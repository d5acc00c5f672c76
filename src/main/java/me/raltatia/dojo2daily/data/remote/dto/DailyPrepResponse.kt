/*
 * Holds the daily preparation payload decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys onto Kotlin properties.
 */
package me.raltatia.dojo2daily.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date and daily_note_exists lack defaults, so decoding fails if either is missing; every
 * other key may be absent and then falls back to null, an empty list or false. kagami goes through
 * LenientKagamiSerializer instead of the generated serializer.
 */
@Serializable
data class DailyPrepResponse(
    val date: String,
    @SerialName("daily_note_exists") val dailyNoteExists: Boolean,
    @SerialName("yesterday_intent") val yesterdayIntent: String? = null,
    @SerialName("tasks_due") val tasksDue: List<TaskDueDto> = emptyList(),
    val habits: List<HabitInfoDto> = emptyList(),
    @Serializable(with = LenientKagamiSerializer::class)
    val kagami: KagamiCheckinResponseDto? = null,
    @SerialName("day_mode") val dayMode: String? = null,
    val waypoints: List<WaypointDto> = emptyList(),
    @SerialName("burn_rate") val burnRate: Double? = null,
    val intention: String? = null,
    @SerialName("selected_habits") val selectedHabits: List<String>? = null,
    val warnings: List<WaypointWarningDto> = emptyList(),
    @SerialName("frozen_schedule") val frozenSchedule: Boolean = false,
)
