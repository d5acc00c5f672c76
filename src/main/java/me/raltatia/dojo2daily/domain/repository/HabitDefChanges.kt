package me.raltatia.dojo2daily.domain.repository

/**
 * Patch payload for [DailyRitualRepository.editHabitDefinition]. A `null` [freq]
 * leaves it untouched; the other fields state their intent as a [FieldEdit].
 */
data class HabitDefChanges(
    val freq: String? = null,
    val durationHint: FieldEdit<Int> = FieldEdit.Unset,
    val load: FieldEdit<String> = FieldEdit.Unset,
    val affinity: FieldEdit<String> = FieldEdit.Unset,
)
