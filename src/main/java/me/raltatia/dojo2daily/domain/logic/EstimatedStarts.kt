package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock

/**
 * Forward-cascade estimate of each block's start, keyed by `blockId`.
 *
 * Walks the day's flat [waypoints] once, carrying a cursor:
 *
 *  - **Done** (completed) blocks advance the cursor to `max(start + elapsed,
 *    now)` and contribute no estimate.
 *  - **Anchored** rows (`anchor != null`) take their own stored start. When the
 *    cursor has already run past it, the overshoot is reported with the
 *    estimate. The cursor then re-baselines to the stored start, floored at
 *    [nowMinutes].
 *  - **Unanchored** rows start at the cursor, or at their own stored start when
 *    there is no cursor yet, floored at [nowMinutes]. The cursor then advances
 *    by the row's adjusted duration (or its declared one).
 *
 * Only block rows get an entry in the returned map; other rows still move the
 * cursor.
 *
 * @param waypoints The day's flat waypoints, in order.
 * @param burnRateGate `null` ⇒ return an empty map.
 * @param nowMinutes The current wall-clock minute, or `null` for no floor.
 * @param onParseFailure Sink for per-row unparseable-start diagnostics;
 *   `{}` silences them.
 * @return Each cascaded block's projected start, keyed by its `blockId`; empty
 *   when [burnRateGate] is `null` or no block is done yet.
 */
fun estimateStarts(
    waypoints: List<Waypoint>,
    burnRateGate: Double?,
    nowMinutes: Int? = null,
    onParseFailure: (String) -> Unit,
): Map<BlockId, EstimatedStart> {
    if (burnRateGate == null) return emptyMap()
    // Without any completed block there is no real progress to cascade from, so no row gets an
    // estimate.
    if (!waypoints.any { it.isBlock() && it.completed == true }) return emptyMap()

    val result = mutableMapOf<BlockId, EstimatedStart>()
    var cursor: Int? = null
    for (wp in waypoints) {
        // This check comes before the anchor check, so a completed anchored block advances the
        // cursor as done and gets no estimate.
        if (wp.isBlock() && wp.completed == true) {
            // Done: the cursor advances to when it ended (actual span, else the
            // declared one), but never to a time before now.
            val own = absoluteScheduleMinutes(wp.start, wp.dayOffset) ?: run {
                onParseFailure("estimateStarts: unparseable start '${wp.start}' on a done row")
                continue
            }
            // With neither span known, elapsed is 0 and the cursor sits at the row's own start,
            // floored at now.
            val elapsed = wp.actualMin ?: wp.durationMin ?: 0
            cursor = floorAtNow(own + elapsed, nowMinutes)
            continue
        }

        if (wp.anchor != null) {
            // Anchor boundary: locks at its stored start and re-baselines
            // the cursor. Only block anchors feed the estimate map.
            val own = absoluteScheduleMinutes(wp.start, wp.dayOffset) ?: run {
                onParseFailure("estimateStarts: unparseable start '${wp.start}' on an anchored row")
                continue
            }
            // How far the prior cursor ran past this fixed start; `null` when it
            // did not, or when there is no cursor yet.
            val surplus = cursor?.let { prev -> if (prev > own) prev - own else null }
            if (wp.isBlock()) wp.blockId?.let { result[it] = EstimatedStart(own, surplus) }
            // The surplus is measured before this reset, so the overshoot is reported but never
            // pushes later rows.
            cursor = floorAtNow(own, nowMinutes) // no overshoot carries through
            continue
        }

        // Unanchored: cascade from the cursor, or from the row's own start when
        // nothing precedes it.
        val baseline = cursor ?: absoluteScheduleMinutes(wp.start, wp.dayOffset) ?: run {
            onParseFailure("estimateStarts: unparseable start '${wp.start}' with no prior estimate")
            continue
        }
        val est = floorAtNow(baseline, nowMinutes)
        if (wp.isBlock()) wp.blockId?.let { result[it] = EstimatedStart(est) }
        // Non-block rows advance the cursor too. For example, an estimate of 600 plus 30 minutes
        // puts the next row at 630.
        cursor = est + (wp.adjustedDurationMin ?: wp.durationMin ?: 0)
    }
    return result
}

/**
 * Clamps a projected start to the wall clock: a row can never show a time
 * that has already gone. `null` [now] passes through unclamped.
 *
 * @param value A candidate projected start in minutes.
 * @param now   The current wall-clock minute, or `null`.
 */
private fun floorAtNow(value: Int, now: Int?): Int =
    if (now != null && value < now) now else value
