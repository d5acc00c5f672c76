package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.HabitUrgency

/**
 * Pure derivation result from [computeHabitGarden].
 *
 * The prep's `selectedHabits` names are joined against `prep.habits` by exact name match, so a
 * `selectedHabits` name with no matching entry is not rendered and is reported via a warning log.
 */
data class HabitGardenModel(
    /** Committed habits: the `prep.habits` entries whose names appear in `prep.selectedHabits`. */
    val committed: List<HabitInfo>,
    /**
     * The unselected remainder (`prep.habits` never named in `selectedHabits`), grouped by
     * [HabitUrgency]. Only urgency groups with at least one habit are kept, in the declaration
     * order of the [HabitUrgency] entries.
     */
    val unselectedByUrgency: List<Pair<HabitUrgency, List<HabitInfo>>>,
)
