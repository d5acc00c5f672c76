package me.raltatia.dojo2daily.domain.logic

/**
 * Outcome of [rescheduleTomorrow]. The caller chooses what to do per branch.
 */
sealed interface RescheduleOutcome {
    /** Schedulable — caller applies [ops] in order. */
    data class Scheduled(val ops: List<RescheduleOp>) : RescheduleOutcome

    /** The waypoint's `blockId` is null. */
    data object MissingBlockId : RescheduleOutcome

    /** Load is not set, or the duration is missing or not positive. */
    data object Incomplete : RescheduleOutcome
}
