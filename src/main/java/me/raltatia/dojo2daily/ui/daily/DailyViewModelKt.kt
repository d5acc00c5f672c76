package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DailyRitualState

private const val TAG = "DailyViewModel"
private const val OBSERVE_FAILURE_MESSAGE = "Could not load daily ritual. Please try again."
private const val ENERGY_NOT_CONFIGURED_MESSAGE = "Could not save energy level"

/** Last prep we could show while cached, loading or failed. */
internal fun DailyRitualState.cachedOrNull(): DailyPrep? = when (this) {
    is DailyRitualState.Cached -> data
    is DailyRitualState.Loading -> cached
    is DailyRitualState.Error -> cached
    DailyRitualState.Empty -> null
}
