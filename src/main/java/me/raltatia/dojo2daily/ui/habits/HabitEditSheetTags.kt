/*
 * Holds the test tag string that identifies the habit edit sheet.
 */
package me.raltatia.dojo2daily.ui.habits

object HabitEditSheetTags {
    const val SHEET = "habit-edit-sheet"
}
