package me.raltatia.dojo2daily.domain.logic

import java.util.Locale

import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.Waypoint

private const val AFFINITY_PRE_PREFIX = "pre-"

/**
 * `"pre-" + lowercase(mealName)` — the canonical affinityKey format for meals.
 *
 * Used by [computeSuggestionSections] to build the keys that [habitsForSection] matches
 * against. Callers should call this function (or use an already-set
 * [SuggestionSection.affinityKey]) rather than constructing the key inline.
 *
 * Example:
 *   affinityKeyFor("Breakfast") == "pre-breakfast"
 */
fun affinityKeyFor(mealName: String): String = AFFINITY_PRE_PREFIX + mealName.lowercase(Locale.ROOT)

/**
 * Compute the section list for the suggestion sheet from the current [waypoints].
 *
 * Sections (in order):
 *   1. For each meal waypoint: "Before {label}" / affinityKey = pre-{lowercase(mealTag)}.
 *      The label is the waypoint label with its at-time and needed tokens stripped; if a
 *      waypoint has no mealTag, the key falls back to that stripped label.
 *   2. A "Wind-down" section (affinityKey = "pre-bed").
 *   3. A final "Habits" section (affinityKey = [SuggestionSection.AFFINITY_ORPHAN]).
 *
 * When there are ZERO meal waypoints, returns a SINGLE flat section with a null affinityKey
 * so the sheet renders no header — just the rows.
 */
fun computeSuggestionSections(waypoints: List<Waypoint>): List<SuggestionSection> {
    // isMeal == true excludes both false and null, so a waypoint with unknown meal status never
    // gets a section.
    val anchors = waypoints.filter { it.isMeal == true }
    if (anchors.isEmpty()) {
        // A null key makes habitsForSection return every habit unfiltered.
        return listOf(SuggestionSection(label = "Habits", affinityKey = null))
    }
    val mealSections = anchors.map { wp ->
        // The label stays human-readable; the key prefers the waypoint's declared mealTag
        // and falls back to the stripped label.
        val stripped = stripNeededToken(stripAtTime(wp.label))
        // affinityKeyFor lowercases the tag, so "Lunch" and "lunch" give the same key. Two meals
        // with the same tag produce duplicate keys.
        val tag = wp.mealTag ?: stripped
        SuggestionSection(
            label       = "Before $stripped",
            affinityKey = affinityKeyFor(tag),
        )
    }
    // A shared wind-down section covers any suggestion with pre-bed affinity and sits between the
    // meal sections and the orphan section.
    val windDownSection = SuggestionSection(
        label       = "Wind-down",
        affinityKey = SuggestionSection.AFFINITY_PRE_BED,
    )
    // Always append the orphan section last regardless of how many meal sections there are.
    val orphanSection = SuggestionSection(
        label       = "Habits",
        affinityKey = SuggestionSection.AFFINITY_ORPHAN,
    )
    // Order matters: suggestionInsertionPoints pairs the first N sections with the N meal
    // waypoints, in waypoint order.
    return mealSections + windDownSection + orphanSection
}

/**
 * Filter [habits] to the subset that belongs to the section with [affinityKey], using
 * [allSections] for orphan computation.
 *
 * Affinity-to-section join:
 *   - affinityKey == null (flat/no-meal section): return all habits.
 *   - affinityKey == AFFINITY_ORPHAN: return habits with a non-null affinity that does NOT
 *     match any other section's key.
 *   - any other affinityKey (e.g. "pre-breakfast"): return habits whose affinity matches
 *     this key OR is null — a habit without an affinity is shown in every such section.
 */
fun habitsForSection(
    habits: List<HabitInfo>,
    affinityKey: String?,
    allSections: List<SuggestionSection>,
): List<HabitInfo> {
    if (affinityKey == null) return habits
    return if (affinityKey == SuggestionSection.AFFINITY_ORPHAN) {
        // This set includes "pre-bed", so wind-down habits are never counted as orphans.
        val committedAffinities = allSections
            .mapNotNull { it.affinityKey }
            .filter { it != SuggestionSection.AFFINITY_ORPHAN }
            .toSet()
        habits.filter { habit ->
            val a = habit.affinity
            // Null-affinity habits never land here; they appear in every meal section and in
            // Wind-down instead.
            a != null && a !in committedAffinities
        }
    } else {
        // This branch also serves the Wind-down section, so a null-affinity habit appears under
        // every meal and under Wind-down.
        habits.filter { habit ->
            habit.affinity == affinityKey || habit.affinity == null
        }
    }
}

/**
 * Returns habits from [habits] whose name is NOT in [committedNames] (case-sensitive match).
 */
fun uncommittedHabits(
    habits: List<HabitInfo>,
    committedNames: Set<String>,
): List<HabitInfo> = habits.filter { it.name !in committedNames }

/**
 * Compute where each suggestion section should be rendered in the timeline list, as a map
 * from waypoint index to the list of section indices to render at that waypoint.
 *
 * The N-th section (0-based) belongs to the N-th meal waypoint, keyed by that waypoint's
 * index in [waypoints]. All remaining sections (wind-down, orphan, or the single flat section
 * of a day without meals) are keyed by the index of the first "end" waypoint, or by
 * `waypoints.size` when there is none.
 */
fun suggestionInsertionPoints(waypoints: List<Waypoint>): Map<Int, List<Int>> {
    val sections = computeSuggestionSections(waypoints)
    // Uses the same isMeal == true filter as computeSuggestionSections, so meal section i pairs
    // with the i-th entry here.
    val mealAnchorIndices = waypoints.indices.filter { waypoints[it].isMeal == true }
    // With no "end" waypoint, waypoints.size places the remaining sections after the last row.
    val endIndex = waypoints.indexOfFirst { it.type == "end" }.let { if (it < 0) waypoints.size else it }
    val result = mutableMapOf<Int, MutableList<Int>>()
    // Meal sections: sections[0..mealCount-1] → mealAnchorIndices[0..mealCount-1].
    mealAnchorIndices.forEachIndexed { sectionIdx, anchorWpIdx ->
        result.getOrPut(anchorWpIdx) { mutableListOf() }.add(sectionIdx)
    }
    // Remaining sections (mealCount..end) → at the "end" sentinel.
    for (sectionIdx in mealAnchorIndices.size until sections.size) {
        // With meals at indices 1 and 4 and "end" at 7, the result is {1:[0], 4:[1], 7:[2,3]}.
        // With no meals it is {endIndex:[0]}.
        result.getOrPut(endIndex) { mutableListOf() }.add(sectionIdx)
    }
    return result
}
