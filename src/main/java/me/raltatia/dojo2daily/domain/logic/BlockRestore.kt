package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.label.newBlockId
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * Domain-logic for block restore: reconstructing a [BlockDef] from a captured [Waypoint].
 */

/**
 * Reconstruct a [BlockDef] from a captured [Waypoint], or null when the waypoint
 * is missing data needed to re-insert a block.
 *
 * Rules:
 * - null load → null
 * - invalid dayOffset (< 0 or ≥ 10) → null
 * - null/<=0 durationMin → null
 * - strip "needed" token and "@TIME" annotation from the label if present
 * - stamp a fresh blockId when the captured waypoint has none
 * - default blockType to "timebox" when null
 */
fun restoredBlockDef(captured: Waypoint): BlockDef? {
    val load = captured.load ?: return null
    val offset = captured.dayOffset
    // Only day offsets 0 through 9 are restorable. Anything else yields null rather than a block.
    if (offset < 0 || offset >= 10) return null
    // A zero or negative duration is rejected just like a missing one.
    val dur = captured.durationMin?.takeIf { it > 0 } ?: return null
    var label = stripAtTime(captured.label)
    label = stripNeededToken(label)
    // The start is rebuilt from the captured start and day offset, not from any @TIME text just
    // stripped off the label.
    val startAt = composeStartAt(captured.start, captured.dayOffset)
    // An existing blockId is kept, so the restored block keeps its identity. Only id-less
    // waypoints get a fresh one.
    return BlockDef(
        label = label,
        load = load,
        durationMin = dur,
        startAt = startAt,
        blockId = captured.blockId ?: newBlockId(),
        blockType = captured.blockType ?: "timebox",
        description = captured.description,
        travel = captured.travel,
        taskRef = captured.taskRef,
    )
}
