package me.raltatia.dojo2daily.domain.logic

/**
 * A named section of the suggestion list: a header label and the affinity key that
 * selects the habits belonging to it.
 *
 * When the day has no meal waypoints, the section list has exactly ONE section with a null
 * [affinityKey], which is meant to be rendered with no header at all — just the rows.
 *
 * [affinityKey] is null for the flat/no-meal section. The last "Habits" section uses the
 * [AFFINITY_ORPHAN] sentinel. A `pre-<meal>` affinityKey maps to the "Before <meal>" section.
 */
data class SuggestionSection(
    val label: String,
    val affinityKey: String?,
) {
    /**
     * AFFINITY_PRE_BED uses the same pre- prefix as meal keys, so affinityKeyFor("Bed") returns
     * this exact string. AFFINITY_ORPHAN has no such prefix.
     */
    companion object {
        /** Sentinel affinity value for the final "Habits" section. */
        const val AFFINITY_ORPHAN = "orphan"

        /** Affinity value for the "Wind-down" section: sits right before the habits section. */
        const val AFFINITY_PRE_BED = "pre-bed"
    }
}
