package me.raltatia.dojo2daily.domain.model

/** A habit definition block. */
data class HabitDefinition(
    val name: String,
    val freq: String,
    val target: Int,
    val durationHint: Int? = null,
    val load: String? = null,
    // Affinity tag of the habit, if any.
    val affinity: String? = null,
    // True when the written freq value is `Track` (logged only, not paced).
    val retired: Boolean = false,
)
