package me.raltatia.dojo2daily.ui.habits

const val HABITS_EMPTY_COPY = "No habit definitions found in the template. Add one with +, or edit it in Obsidian."

/**
 * Trimmed, lowercased habit names. Empty unless [this] is a
 * [HabitsListState.Loaded].
 */
fun HabitsListState.existingNamesLowercase(): Set<String> =
    (this as? HabitsListState.Loaded)?.definitions
        ?.map { it.name.trim().lowercase() }
        ?.toSet()
        ?: emptySet()

/**
 * Internal, so it is shared across the module under this one name.
 */
internal const val TAG = "HabitsViewModel"
