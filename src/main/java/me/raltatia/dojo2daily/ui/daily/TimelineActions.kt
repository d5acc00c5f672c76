package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.effects.EffectDef
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * Grouped interaction callbacks for the daily timeline, bundled into a single
 * object so they can be passed around together.
 *
 * Only [onCommitHabitWithDuration] and [onRollEffect] have no-op defaults;
 * [NoOp] provides a bundle in which every callback does nothing.
 */
data class TimelineActions(
    val onToggleDetail: () -> Unit,
    val onCompleteBlock: (BlockId) -> Unit,
    val onUndoCompleteBlock: (BlockId) -> Unit,
    val onRetconBlock: (BlockId) -> Unit,
    val onUndoRetconBlock: (BlockId) -> Unit,
    val onEditBlock: (Waypoint) -> Unit,
    val onRescheduleTomorrow: (Waypoint) -> Unit,
    val onCycleBlockLoad: (BlockId, String) -> Unit,
    val onEditWaypoint: (BlockId, String) -> Unit,
    val onDeleteWaypoint: (Waypoint) -> Unit,
    val onAddBlock: (BlockDef) -> Unit,
    val onEnergySelected: (BlockId, String) -> Unit,
    val onDismissEnergy: () -> Unit,
    val onCommitHabit: (BlockId, String?) -> Unit,
    /**
     * Commit with an explicit time increment (minutes). Defaults to a no-op.
     */
    val onCommitHabitWithDuration: (BlockId, String?, Int?) -> Unit = { _, _, _ -> },
    val onCompleteHabitInline: (BlockId) -> Unit,
    /**
     * Increment-tick advance for a habit.
     */
    val onTickHabit: (BlockId) -> Unit,
    val onUncommitHabit: (BlockId) -> Unit,
    val onRetconHabit: (BlockId) -> Unit,
    val onRollEffect: (isWin: Boolean) -> EffectDef? = { _ -> null },
) {
    // NoOp passes only the required callbacks, so onCommitHabitWithDuration and onRollEffect take
    // their constructor defaults; in NoOp, onRollEffect therefore always returns null. Because
    // this is a data class, equality compares each lambda, and lambdas are not usually equal to
    // separately created ones, so a bundle built elsewhere with its own empty lambdas is not
    // expected to equal NoOp. Reuse this shared instance rather than rebuilding one.
    companion object {
        /**
         * Bundle in which every callback does nothing.
         */
        val NoOp: TimelineActions = TimelineActions(
            onToggleDetail = {},
            onCompleteBlock = {},
            onUndoCompleteBlock = {},
            onRetconBlock = {},
            onUndoRetconBlock = {},
            onEditBlock = {},
            onRescheduleTomorrow = {},
            onCycleBlockLoad = { _, _ -> },
            onEditWaypoint = { _, _ -> },
            onDeleteWaypoint = {},
            onAddBlock = {},
            onEnergySelected = { _, _ -> },
            onDismissEnergy = {},
            onCommitHabit = { _, _ -> },
            onCompleteHabitInline = {},
            onTickHabit = {},
            onUncommitHabit = {},
            onRetconHabit = {},
        )
    }
}
