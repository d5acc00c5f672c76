/*
 * Maps a tap to one BlockTapAction by completed and retcon flags, then blockId; without a blockId,
 * completed taps give MissingBlockId, others None.
 */
package me.raltatia.dojo2daily.domain.logic

import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * Pure dispatcher for a block card tap. See [BlockTapAction] for the five result shapes.
 */
fun blockTapAction(waypoint: Waypoint): BlockTapAction {
    // Null flags count as false, so a retcon without completion falls through to the edit branch.
    val isCompleted = waypoint.completed == true
    val isRetconned = waypoint.retcon == true
    return when {
        isCompleted && !isRetconned ->
            waypoint.blockId?.let { BlockTapAction.UndoComplete(it) }
                ?: BlockTapAction.MissingBlockId
        isCompleted && isRetconned ->
            waypoint.blockId?.let { BlockTapAction.UndoRetcon(it) }
                ?: BlockTapAction.MissingBlockId
        else -> waypoint.blockId?.let { BlockTapAction.OpenEdit(waypoint) }
            ?: BlockTapAction.None
    }
}
