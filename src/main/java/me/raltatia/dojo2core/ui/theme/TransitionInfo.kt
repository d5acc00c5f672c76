package me.raltatia.dojo2core.ui.theme

/**
 * Describes the crossfade state between two [SeasonalPeriod]s.
 *
 * [transitionInfo] decides *which* palettes to blend ([outgoing] -> [incoming]) and
 * *how far* ([fraction] in [0, 1]).
 *
 * Invariant: [fraction] must be within [0, 1]; a resting state pairs identical periods
 * with [fraction] `== 0`, a transition pairs distinct periods with a non-zero [fraction]
 * strictly below 1. Enforced at construction.
 */
data class TransitionInfo(
    val outgoing: SeasonalPeriod,
    val incoming: SeasonalPeriod,
    val fraction: Float,
) {
    init {
        require(fraction in 0f..1f) { "TransitionInfo fraction must be within [0, 1] but was $fraction" }
        // (A, A, 0.5) and (A, B, 0) both fail here. Together with the next check, fraction 1 is
        // rejected for every pair, so a valid fraction lies in [0, 1).
        require((fraction == 0f) == (outgoing == incoming)) {
            "TransitionInfo fraction 0 must pair identical periods and a non-zero fraction distinct ones " +
                "(outgoing=$outgoing, incoming=$incoming, fraction=$fraction)"
        }
        require(fraction < 1f || outgoing == incoming) {
            "TransitionInfo fraction 1 with distinct periods is the incoming period's resting state — " +
                "encode it as (incoming, incoming, 0) (outgoing=$outgoing, incoming=$incoming)"
        }
    }
}
