package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.label.BlockId

/**
 * Target of a retcon undo: a block or a habit, together with its display label.
 */
sealed interface RetconUndoTarget {
    data class Block(val blockId: BlockId, val displayLabel: String) : RetconUndoTarget
    /**
     * Unlike PendingRetcon, the label is required here, and habits still use BlockId.
     */
    data class Habit(val id: BlockId, val displayLabel: String) : RetconUndoTarget
}
