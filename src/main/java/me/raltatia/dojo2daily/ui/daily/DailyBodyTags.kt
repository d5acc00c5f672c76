package me.raltatia.dojo2daily.ui.daily

// Test tags for the DailyBody variants.
object DailyBodyTags {
    /**
     * One tag per DailyBody variant; keep them distinct so tests match exactly one body.
     */
    const val DASHBOARD = "daily-body-dashboard"

    const val APPOINTMENTS = "daily-body-appointments"

    const val EMPTY_PAST = "daily-body-empty-past"

    const val WIZARD = "daily-body-wizard"
}
