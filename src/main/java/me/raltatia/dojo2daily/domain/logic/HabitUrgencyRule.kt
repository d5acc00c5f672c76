package me.raltatia.dojo2daily.domain.logic

import kotlin.math.max
import me.raltatia.dojo2daily.domain.model.HabitUrgency

/**
 * Weekly-target arithmetic. The headroom is `daysRemaining − (target −
 * completed)`: 0 or less ⇒ NEEDED, 1 ⇒ TIGHT, more ⇒ OPTIONAL.
 * Met targets are always OPTIONAL.
 *
 * @param daysRemainingInWeek Days left in the week.
 * @param target Target number of completions.
 * @param completed Completions so far.
 * @return NEEDED / TIGHT / OPTIONAL.
 */
fun habitUrgency(daysRemainingInWeek: Int, target: Int, completed: Int): HabitUrgency {
    // Completions beyond the target clamp to 0 and count as met, not as negative work.
    val remainingTodo = max(0, target - completed)
    if (remainingTodo == 0) return HabitUrgency.OPTIONAL
    // For example, 3 days left, target 4 and 2 done give 1 day of play, so TIGHT.
    val play = daysRemainingInWeek - remainingTodo
    return when {
        // Negative play means the target can no longer be met, and it still reports NEEDED.
        play <= 0 -> HabitUrgency.NEEDED
        play == 1 -> HabitUrgency.TIGHT
        else -> HabitUrgency.OPTIONAL
    }
}
