package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.model.DailyRitualState

/** Remember the latest cached prep and take the server date from the first cached state. */
internal suspend fun DailyViewModel.updateCachedPrep(state: DailyRitualState) {
    // Empty, and Loading or Error without a cached prep, leave the previous prep in place.
    lastCached = state.cachedOrNull() ?: lastCached
    // Only the first Cached state sets the server date, and later ones never overwrite it.
    if (state is DailyRitualState.Cached && _serverToday.value == null) {
        _serverToday.value = state.data.date
    }
}
