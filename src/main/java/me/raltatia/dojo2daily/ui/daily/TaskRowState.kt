package me.raltatia.dojo2daily.ui.daily

/** Display states of a task row. */
enum class TaskRowState {
    /**
     * Declaration order sets ordinal values; reordering changes any ordinal-based comparison.
     */
    NORMAL,
    SCHEDULED_OPEN,
    SCHEDULED_DONE,
    ID_LESS,
}
