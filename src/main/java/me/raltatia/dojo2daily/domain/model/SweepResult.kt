package me.raltatia.dojo2daily.domain.model

/** Result of a sweep attempt. */
sealed class SweepResult {
    data class Success(val outcome: SweepOutcome) : SweepResult()
    /**
     * Busy and Unreachable carry no counts; only Success holds a SweepOutcome.
     */
    data object Busy : SweepResult()
    data object Unreachable : SweepResult()
}
