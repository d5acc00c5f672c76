package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate

/** Keep the selected date when the refresh trigger fires, so the daily stream restarts for it. */
internal suspend fun dateOnRefresh(date: LocalDate, refresh: Unit): LocalDate = date
