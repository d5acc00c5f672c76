package me.raltatia.dojo2daily.domain.logic

/** Cognitive-load cycle order. */
val LOAD_CYCLE = listOf("deep", "medium", "light", "active", "none")

/**
 * Next load in the cycle (unknown loads restart with "deep").
 *
 * @param current The load to advance from (e.g. "medium").
 * @return The next load in [LOAD_CYCLE]; `"none"` wraps back to `"deep"`.
 */
fun nextLoad(current: String): String {
    // For an unknown load indexOf gives -1, and (-1 + 1) % 5 = 0 selects "deep".
    val idx = LOAD_CYCLE.indexOf(current)
    return LOAD_CYCLE[(idx + 1) % LOAD_CYCLE.size]
}
