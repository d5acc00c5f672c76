package me.raltatia.dojo2daily.ui.daily

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import me.raltatia.dojo2daily.domain.logic.neededHabitNames
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.RitualSubmission

/** Persists DailyFormState across config changes (e.g. orientation) via rememberSaveable. */
val DailyFormStateSaver: Saver<DailyFormState, Any> = listSaver(
    save = { s -> listOf<Any?>(s.sleepQuality, s.sleepHours, s.pain, s.painExpanded, s.energy, s.energyOverridden) },
    restore = { l -> DailyFormState(l[0] as String?, l[1] as Double, l[2] as Int?, l[3] as Boolean, l[4] as String?, l[5] as Boolean) },
)

// Only the needed habits are submitted; intention and blocks stay empty.
fun buildRitualSubmission(
    form: DailyFormState,
    mode: DayMode,
    habits: List<HabitInfo>,
): RitualSubmission = RitualSubmission(
    dayMode = mode,
    kagami = form.toKagamiCheckin(),
    selectedHabits = neededHabitNames(habits),
)
