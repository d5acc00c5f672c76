package me.raltatia.dojo2daily.domain.model

import java.time.LocalDate

/**
 * Domänen-Repräsentation des Daily-Rituals-Rohsignals.
 *
 * Alle optionalen Felder nullable/leer.
 */
data class DailyPrep(
    val date: LocalDate,
    val dailyNoteExists: Boolean,
    val yesterdayIntent: String? = null,
    val tasksDue: List<TaskDue> = emptyList(),
    val habits: List<HabitInfo> = emptyList(),
    val kagami: KagamiCheckin? = null,
    val dayMode: DayMode? = null,
    val waypoints: List<Waypoint> = emptyList(),
    val burnRate: Double? = null,
    /** Heutige Intention. */
    val intention: String? = null,

    /** Ausgewählte Gewohnheiten; null wenn nicht vorhanden. */
    val selectedHabits: List<String>? = null,

    val warnings: List<Warning> = emptyList(),
    val frozenSchedule: Boolean = false,
)
