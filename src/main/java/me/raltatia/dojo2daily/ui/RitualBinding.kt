package me.raltatia.dojo2daily.ui

import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

/** Pairs the remote ritual API with its repository. */
data class RitualBinding(val ritualApi: RitualApi, val repository: DailyRitualRepository)
