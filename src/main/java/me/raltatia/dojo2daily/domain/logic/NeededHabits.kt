package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.HabitUrgency

/**
 * The names of the habits with NEEDED urgency, in their original order.
 */
fun neededHabitNames(habits: List<HabitInfo>): List<String> =
    habits.filter { it.urgency == HabitUrgency.NEEDED }.map { it.name }
