package me.raltatia.dojo2daily.ui.daily

/**
 * Tag constants for the Daily Dashboard widgets.
 */
object DashboardTags {
    /** The editable intention text field. */
    const val INTENTION_FIELD = "dashboard-intention-field"

    /** Confirm affordance of the reset prompt. */
    const val RESET_CONFIRM = "dashboard-reset-confirm"
}
