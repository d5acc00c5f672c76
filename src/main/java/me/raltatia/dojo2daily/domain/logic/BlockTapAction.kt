package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * Domain decision for what a card tap on a block should do, based on the waypoint's
 * completed / retcon / blockId state. The UI dispatches each result to the matching
 * action, keeping the tap decision pure and JVM-testable.
 *
 * A completed card without retcon is never opened for editing; instead it dispatches
 * "undo complete". A completed and retconned card dispatches "undo retcon". Other taps
 * open the block-edit screen only when the waypoint has a blockId.
 */
sealed interface BlockTapAction {
    /** Block not completed, with a blockId: open the block-edit screen. */
    data class OpenEdit(val waypoint: Waypoint) : BlockTapAction

    /** Block completed (no retcon): undo the completion. */
    data class UndoComplete(val blockId: BlockId) : BlockTapAction

    /** Block completed and retconned: undo the retcon, revert to editable. */
    data class UndoRetcon(val blockId: BlockId) : BlockTapAction

    /** Block not completed and without a blockId: no-op. */
    data object None : BlockTapAction

    /** Completed or retconned block that is missing its blockId. */
    data object MissingBlockId : BlockTapAction
}
