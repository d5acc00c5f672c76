/*
 * Supplies test tag strings for the habits list, FAB, empty state, rows and group headers.
 */
package me.raltatia.dojo2daily.ui.habits

object HabitsTags {
    const val LIST = "habits-list"
    const val FAB = "habits-fab"
    const val EMPTY = "habits-empty"
    /**
     * Embeds the name unchanged, so "Read" gives "habit-row-Read".
     */
    fun row(name: String) = "habit-row-$name"
    fun groupHeader(label: String) = "habit-group-header-$label"
}
