package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.label.BlockId

/**
 * A retcon awaiting capture, either for a block or for a habit, with an optional label.
 */
sealed interface PendingRetcon {
    data class Block(val blockId: BlockId, val label: String?) : PendingRetcon
    /**
     * A habit is keyed by the same BlockId type as a block.
     */
    data class Habit(val id: BlockId, val label: String?) : PendingRetcon
}
