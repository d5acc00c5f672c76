package me.raltatia.dojo2daily.domain.logic

import java.time.LocalDate

import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.label.stripNeededToken
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * Moves a block from [today] to tomorrow: emits [RescheduleOp]s that ADD a new
 * [BlockDef] — carrying its `load` / `durationMin` / `anchor` — to tomorrow's
 * plan and DELETE the item from [today]'s plan under its `blockId`.
 *
 * Gating + outcomes:
 *   - blockId null → [RescheduleOutcome.MissingBlockId].
 *   - load not set, or durationMin not set or not positive →
 *     [RescheduleOutcome.Incomplete].
 *   - otherwise → ops [AddBlock(tomorrow), DeleteBlock(today)] — add first, then
 *     delete.
 *
 * The label is stripped of its `@time` and needed tokens; the anchor is
 * normalised to its time when it parses, else kept as is.
 */
fun rescheduleTomorrow(
    waypoint: Waypoint,
    today: LocalDate,
): RescheduleOutcome {
    // A missing blockId is reported ahead of missing load or duration, because the delete op could
    // not be built without it.
    val blockId = waypoint.blockId
        ?: return RescheduleOutcome.MissingBlockId
    val load = waypoint.load
        ?: return RescheduleOutcome.Incomplete
    val durationMin = waypoint.durationMin ?: return RescheduleOutcome.Incomplete
    // A zero or negative duration is treated the same as an absent one.
    if (durationMin <= 0) return RescheduleOutcome.Incomplete
    // LocalDate.plusDays rolls over month and year ends.
    val tomorrow = today.plusDays(1)

    val cleanedLabel = stripNeededToken(stripAtTime(waypoint.label))
    // Only the time part is kept, so any day offset in the anchor token does not carry to
    // tomorrow.
    val tomorrowDue = waypoint.anchor?.let { anchor ->
        normaliseStartAtWithOffset(anchor)?.time ?: anchor
    }

    val add = RescheduleOp.AddBlock(
        date = tomorrow,
        def = BlockDef(
            label = cleanedLabel,
            load = load,
            durationMin = durationMin,
            startAt = tomorrowDue,
            // The block type carries over as is; defaults to a timebox.
            blockType = waypoint.blockType ?: "timebox",
            description = waypoint.description,
            travel = waypoint.travel,
            taskRef = waypoint.taskRef,
        ),
    )
    // The delete comes after the add.
    val delete = RescheduleOp.DeleteBlock(date = today, blockId = blockId)
    // Because ops apply in order, stopping after the first one leaves the block in both plans
    // rather than in neither.
    return RescheduleOutcome.Scheduled(listOf(add, delete))
}
