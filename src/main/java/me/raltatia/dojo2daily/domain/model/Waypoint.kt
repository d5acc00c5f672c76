package me.raltatia.dojo2daily.domain.model

import me.raltatia.dojo2daily.domain.label.BlockId

/**
 * A schedule entry within the [DayPlan].
 *
 * Times are stored in [start] together with a [dayOffset].
 */
data class Waypoint(
    val label: String,
    val start: String,
    val dayOffset: Int = 0,
    val durationMin: Int? = null,
    val adjustedDurationMin: Int? = null,
    val load: String? = null,           // [LOAD_DEEP] / [LOAD_MEDIUM] / [LOAD_LIGHT] / [LOAD_ACTIVE] / [LOAD_NONE]
    val completed: Boolean? = null,
    val actualMin: Int? = null,
    val type: String,                   // [TYPE_BLOCK] / [TYPE_BUFFER] / [TYPE_GAP] / [TYPE_END]
    val anchor: String? = null,
    val isMeal: Boolean? = null,
    val mealTag: String? = null,
    val isWorkout: Boolean? = null,
    val retcon: Boolean? = null,
    /** Block id; null when the waypoint has none. */
    val blockId: BlockId? = null,
    val blockType: String? = null,
    val description: String? = null,
    val travel: Boolean? = null,
    val taskRef: String? = null,
) {
    /**
     * The predicates in WaypointPredicates.kt compare type and label with these strings exactly, case
     * included, so changing a value stops waypoints carrying the old text from matching.
     */
    companion object {
        // Waypoint type
        const val TYPE_BLOCK   = "block"
        const val TYPE_BUFFER  = "buffer"
        const val TYPE_GAP     = "gap"
        const val TYPE_END     = "end"

        // Well-known buffer labels
        const val LABEL_BREAK     = "Break"
        /**
         * isFreeTime accepts this label on both buffer and gap waypoints, while isBreakBuffer
         * matches LABEL_BREAK only on buffers.
         */
        const val LABEL_FREE_TIME = "Free time"

        // Load levels
        const val LOAD_DEEP   = "deep"
        const val LOAD_MEDIUM = "medium"
        const val LOAD_LIGHT  = "light"
        const val LOAD_ACTIVE = "active"
        const val LOAD_NONE   = "none"
    }
}
