package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.model.Warning

/**
 * Group per-block [warnings] by their waypoint [Warning.index], using [waypointCount] for
 * in-range validation. "banner"-kind warnings are EXCLUDED — they route to the banner, not
 * an inline row. Warnings with out-of-range indices are passed to [onDropped] so each call
 * site can log them itself.
 *
 * Returns an insertion-ordered map index → warnings for that index.
 */
fun groupWarningsByIndex(
    warnings: List<Warning>,
    waypointCount: Int,
    onDropped: (Warning) -> Unit,
): Map<Int, List<Warning>> {
    if (warnings.isEmpty()) return emptyMap()
    return buildMap<Int, MutableList<Warning>> {
        for (w in warnings) {
            // Banners are skipped before the range check, so they never reach onDropped, whatever
            // their index.
            if (w.kind == "banner") continue
            // Valid indices are 0..waypointCount-1; a waypointCount of 0 drops every non-banner
            // warning.
            if (w.index < 0 || w.index >= waypointCount) {
                onDropped(w)
                continue
            }
            // Warnings that share an index keep their input order.
            getOrPut(w.index) { mutableListOf() }.add(w)
        }
    }
}

/**
 * Extract only the "banner"-kind warnings from [warnings]. These are day-level notices that
 * do not belong to any specific waypoint.
 */
fun bannerWarnings(warnings: List<Warning>): List<Warning> =
    warnings.filter { it.kind == "banner" }
