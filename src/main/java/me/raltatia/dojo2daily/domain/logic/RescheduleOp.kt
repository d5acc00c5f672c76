package me.raltatia.dojo2daily.domain.logic

import java.time.LocalDate

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef

/**
 * A single mutation against a daily plan, emitted by [rescheduleTomorrow] to
 * move a block forward one day.
 */
sealed interface RescheduleOp {
    /** Append [def] to the day-plan for [date]. */
    data class AddBlock(val date: LocalDate, val def: BlockDef) : RescheduleOp

    /** Delete [blockId] from the day-plan for [date]. */
    data class DeleteBlock(val date: LocalDate, val blockId: BlockId) : RescheduleOp
}
