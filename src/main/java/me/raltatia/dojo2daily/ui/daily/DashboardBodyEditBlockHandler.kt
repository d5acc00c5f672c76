package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges

/**
 * Default binding for [DashboardBody]'s edit-block callback: it only logs a
 * warning, since no host has wired a real handler.
 */
internal object DashboardBodyEditBlockHandler : (BlockId, BlockEditChanges) -> Unit {
    /**
     * The changes are discarded and only the block id is logged, so a confirmed edit is never
     * applied.
     */
    override fun invoke(id: BlockId, changes: BlockEditChanges) {
        DojoLogger.default.warn("DashboardBody", "editBlock confirmed with no host wiring for $id")
    }
}
