package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.HabitUrgency

/**
 * Pure derivation of the Daily view's Habit Garden model from [DailyPrep]. Never mutates
 * `prep.selectedHabits`.
 *
 * Logs a `warn()` via [logger] when a `selectedHabits` name has no matching `prep.habits` entry;
 * such names are left out of the model.
 */
fun computeHabitGarden(prep: DailyPrep, logger: DojoLogger = DojoLogger.default): HabitGardenModel {
    // Null selectedHabits commits nothing, so every habit falls into an urgency group.
    val committedNames: List<String> = prep.selectedHabits ?: emptyList()
    // Keeps prep.habits order, not selection order, and habits that share a name all appear.
    val committed = prep.habits.filter { it.name in committedNames }
    val unselected = prep.habits.filter { it.name !in committedNames }

    val byUrgency = HabitUrgency.entries.mapNotNull { urgency ->
        val forUrgency = unselected.filter { it.urgency == urgency }
        if (forUrgency.isEmpty()) null else urgency to forUrgency
    }

    // A set difference, so a name repeated in selectedHabits is counted and listed once.
    val orphans = committedNames.toSet() - committed.map { it.name }.toSet()
    if (orphans.isNotEmpty()) {
        logger.warn(
            TAG,
            "computeHabitGarden: ${orphans.size} committed habit(s) have no HabitInfo and are hidden: ${orphans.joinToString()}",
        )
    }

    return HabitGardenModel(committed = committed, unselectedByUrgency = byUrgency)
}

private const val TAG = "HabitGarden"
