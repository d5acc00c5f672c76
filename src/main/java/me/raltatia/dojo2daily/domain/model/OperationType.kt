/*
 * Names the kinds of operation and converts each to and from a lowercase stored string.
 */
package me.raltatia.dojo2daily.domain.model

enum class OperationType {
    TICK,
    COMMIT,
    UNCOMMIT,
    EDIT_INTENTION,
    COMPLETE_BLOCK,
    UNDO_COMPLETE_BLOCK,
    SWITCH_MODE,
    SUBMIT_RITUAL,
    RESET_RITUAL,
    EDIT_WAYPOINT,
    DELETE_WAYPOINT,
    ADD_BLOCK,
    RETCON,
    UNDO_RETCON,
    RETCON_BLOCK,
    UNDO_RETCON_BLOCK,
    CYCLE_BLOCK_LOAD,
    EDIT_TASK,
    ADD_TASK,
    TRIAGE_TASKS,
    SUBMIT_WEEKLY,
    EDIT_BLOCK,
    EDIT_HABIT_DEF,
    ADD_HABIT_DEF;

    /**
     * For example, EDIT_INTENTION is stored as "edit_intention", so renaming an entry changes its
     * stored value.
     */
    fun toStorageValue(): String = name.lowercase()

    companion object {
        // Case is ignored, so "Tick" gives TICK; an unknown string throws IllegalArgumentException
        // rather than returning null.
        fun fromStorageValue(value: String): OperationType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown OperationType: '$value'")
    }
}
