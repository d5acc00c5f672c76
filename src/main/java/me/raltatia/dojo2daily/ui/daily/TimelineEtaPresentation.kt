package me.raltatia.dojo2daily.ui.daily

/** Timeline-row ETA display data. */
data class TimelineEtaPresentation(
    val projectedTime: String? = null,
    val ahead: Boolean = false,
    val deltaMinutes: Int = 0,
    val overshootMinutes: Int? = null,
)
