package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.model.Warning

/**
 * Prepared timeline data: the glance and detail timeline rows, completion flag, burn rate,
 * warning banners and drift figures.
 */
data class TimelinePrepared(
    val detailRows: List<TimelineRowItem>,
    val glanceRows: List<TimelineRowItem>,
    val hasCompletions: Boolean,
    val burnRate: Double?,
    val banners: List<Warning>,
    val driftMin: Int,
    val driftEndTime: String?,
    val driftProjectedEnd: String?,
)
