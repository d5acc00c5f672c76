/*
 * Represents the habits list as still loading, loaded with its habit definitions, or unable to
 * load.
 */
package me.raltatia.dojo2daily.ui.habits

import me.raltatia.dojo2daily.domain.model.HabitDefinition

sealed interface HabitsListState {
    data object Loading : HabitsListState
    data class Loaded(val definitions: List<HabitDefinition>) : HabitsListState
    data object Unloadable : HabitsListState
}
