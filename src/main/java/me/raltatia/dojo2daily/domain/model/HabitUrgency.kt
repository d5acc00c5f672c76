package me.raltatia.dojo2daily.domain.model

/** Per-habit weekly-target pacing bucket. */
enum class HabitUrgency { NEEDED, TIGHT, OPTIONAL }
