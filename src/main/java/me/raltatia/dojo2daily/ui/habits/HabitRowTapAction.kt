package me.raltatia.dojo2daily.ui.habits

import me.raltatia.dojo2daily.domain.model.HabitDefinition

/** Passes one habit definition to the row-tap handler when invoked. */
private class HabitRowTapAction(
    private val onRowTap: (HabitDefinition) -> Unit,
    private val definition: HabitDefinition,
) : () -> Unit {
    /**
     * The definition is bound at construction, so each row reports its own habit.
     */
    override fun invoke() = onRowTap(definition)
}
