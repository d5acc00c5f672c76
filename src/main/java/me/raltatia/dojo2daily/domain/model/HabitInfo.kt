package me.raltatia.dojo2daily.domain.model

import me.raltatia.dojo2daily.domain.label.BlockId

/** Per-card info for a single habit. */
data class HabitInfo(
    val name: String,
    val blockId: BlockId,
    val completed: Int,
    val target: Int,
    val urgency: HabitUrgency,
    val freq: String,
    val group: String? = null,
    val lift: String? = null,
    val role: String? = null,
    val ticked: Boolean? = null,
    // Affinity tag of the habit, if any.
    val affinity: String? = null,
    // Duration class carried from the habit's definition.
    val durationHint: Int? = null,
    // Load class carried from the habit's definition.
    val load: String? = null,
    // Window constraints of the habit, if any.
    val afterConstraint: String? = null,
    val beforeConstraint: String? = null,
    val preRitual: Boolean? = null,
)
