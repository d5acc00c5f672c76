package me.raltatia.dojo2daily.ui.habits

import me.raltatia.dojo2daily.domain.model.HabitDefinition

/**
 * Null comes first so a habit with no load starts the cycle. The list order fixes the step order.
 */
private val HABIT_LOAD_CYCLE: List<String?> = listOf(null, "deep", "medium", "light", "active")

private const val TRACK_ONLY_LABEL = "Track-only"
private const val UNASSIGNED_LABEL = "Unassigned"

/**
 * Builds the ordered section list for the Habits editor.
 *
 * Ordering rules:
 *  - Affinity-derived topic sections come first.
 *  - The virtual Unassigned bucket (active habits with no affinity) is next.
 *  - The Track-only section (archived habits) is always last.
 *
 * Within every section habits are sorted alphabetically by name.
 */
internal fun groupHabitDefinitions(definitions: List<HabitDefinition>): List<HabitGroup> {
    val byName = Comparator<HabitDefinition> { a, b ->
        compareValues(a.name.lowercase(), b.name.lowercase())
    }
    // Retired habits go to Track-only whatever their affinity.
    val (trackOnly, active) = definitions.partition { it.retired }
    // Blank or whitespace-only affinities fall under the null key, which becomes Unassigned.
    // Lowercasing merges "Focus" and "focus".
    val byAffinity = active.groupBy { habit ->
        habit.affinity?.trim()?.takeIf { it.isNotBlank() }?.lowercase()
    }

    // Sort the active (non-archived) groups: affinity-backed topics alphabetically
    // by their lowercase key, with the first-seen spelling as display label
    val labelForKey = linkedMapOf<String, String>()
    active.forEach { habit ->
        val canonical = habit.affinity?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
        // putIfAbsent keeps the first-seen spelling, so "Focus" then "focus" gives the label
        // "Focus".
        labelForKey.putIfAbsent(canonical.lowercase(), canonical)
    }
    // getValue cannot fail, because every non-null key comes from an active habit already recorded
    // in labelForKey. Sorting is by lowercase key, not by label.
    val namedGroups = byAffinity.entries
        .mapNotNull { (key, value) -> key?.let { Triple(key, labelForKey.getValue(key), value) } }
        .sortedBy { it.first }
        .map { (_, label, habits) -> HabitGroup(label, habits.sortedWith(byName)) }

    val unassigned = byAffinity[null]?.let {
        HabitGroup(UNASSIGNED_LABEL, it.sortedWith(byName), isTrackOnly = false)
    }?.let(::listOf) ?: emptyList()
    val trackGroup = if (trackOnly.isNotEmpty()) {
        listOf(HabitGroup(TRACK_ONLY_LABEL, trackOnly.sortedWith(byName), isTrackOnly = true))
    } else emptyList()

    return namedGroups + unassigned + trackGroup
}

/** Formats the inline freq/duration/load summary shown on each row. */
internal fun habitRowSummary(definition: HabitDefinition): String {
    val duration = definition.durationHint?.let { "${it}min" } ?: "—"
    val load = definition.load ?: "—"
    return "${definition.freq} · $duration · $load"
}

/**
 * Cycles the load value forward through the enum cycle
 * (none → deep → medium → light → active → none). An out-of-cycle
 * value re-enters the cycle at none (null).
 */
internal fun nextHabitLoad(current: String?): String? {
    val idx = HABIT_LOAD_CYCLE.indexOf(current)
    // indexOf gives -1 for an out-of-cycle value, so (-1 + 1) % 5 = 0 lands on null; "active" at
    // index 4 wraps to index 0, also null.
    return HABIT_LOAD_CYCLE[(idx + 1) % HABIT_LOAD_CYCLE.size]
}

/**
 * True when [load] is a non-null value not in the canonical four-value cycle
 * (e.g. "low" or "high").
 */
internal fun isOutOfCycleHabitLoad(load: String?): Boolean =
    load != null && load !in HABIT_LOAD_CYCLE

/** Parse "N daily" or "N weekly" from a freq string. Returns null if unparsable. */
internal fun parseHabitFreq(freq: String): Pair<String, Int>? {
    // Anchors reject any extra text, so "3 Weekly" parses to ("weekly", 3) but "3 weekly x" gives
    // null.
    val match = Regex("""^(\d+)\s+(daily|weekly)$""", RegexOption.IGNORE_CASE)
        .find(freq.trim()) ?: return null
    // Digit runs too large for Int give null rather than throwing.
    val count = match.groupValues[1].toIntOrNull() ?: return null
    val mode = match.groupValues[2].lowercase()
    return Pair(mode, count)
}

/** Rebuild a schema-validated freq string from mode + count. */
internal fun buildHabitFreq(mode: String, count: Int): String = "$count $mode"

/**
 * Returns true when [name] (trimmed, case-insensitive) already appears in
 * [existingNamesLowercase].
 */
internal fun isDuplicateHabitName(name: String, existingNamesLowercase: Set<String>): Boolean =
    name.trim().lowercase() in existingNamesLowercase
