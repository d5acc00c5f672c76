package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.model.DayMode

/**
 * Aggregates the action callbacks the Daily dashboard body forwards
 * from its mode/intention/reflow controls.
 */
data class DashboardActions(
    val onEditIntention: (text: String) -> Unit,
    val onSwitchMode: (DayMode) -> Unit,
    val onResetRitual: () -> Unit,
    val onReflowDay: () -> Unit,
) {
    /**
     * Every NoOp callback ignores its argument, so passing it makes intention edits, mode
     * switches, resets and reflows do nothing.
     */
    companion object {
        /** Callback-free defaults. */
        val NoOp = DashboardActions(
            onEditIntention = {},
            onSwitchMode = {},
            onResetRitual = {},
            onReflowDay = {},
        )
    }
}
