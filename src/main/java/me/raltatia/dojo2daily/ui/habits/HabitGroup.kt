package me.raltatia.dojo2daily.ui.habits

import me.raltatia.dojo2daily.domain.model.HabitDefinition

/**
 * One section in the Habits editor. [definitions] is the display order for that
 * section. Affinity-derived sections are sorted alphabetically by affinity,
 * unassigned follows, then track-only. Within every section habits are sorted
 * alphabetically. [isTrackOnly] marks the retired/track-only section.
 */
data class HabitGroup(
    val label: String,
    val definitions: List<HabitDefinition>,
    val isTrackOnly: Boolean = false,
)
