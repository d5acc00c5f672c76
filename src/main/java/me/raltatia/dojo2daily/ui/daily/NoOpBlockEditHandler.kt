package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges

/**
 * Default no-op edit handler: ignores the block id and the requested changes.
 */
internal object NoOpBlockEditHandler : (BlockId, BlockEditChanges) -> Unit {
    /**
     * Both arguments are ignored, so edits routed here change nothing and raise no error.
     */
    override fun invoke(blockId: BlockId, changes: BlockEditChanges) {
        // intentional no-op
    }
}
