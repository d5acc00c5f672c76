package me.raltatia.dojo2daily.ui.daily

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import me.raltatia.dojo2daily.domain.logic.restoredBlockDef
import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * Shows the undo snackbar for a removed waypoint; on undo, re-adds its block.
 * Surfaces a clear message instead of silently doing nothing when the block can't be rebuilt.
 */
internal suspend fun showRemovedWaypointUndo(
    snackbarHostState: SnackbarHostState,
    name: String,
    waypoint: Waypoint,
    viewModel: DailyViewModel,
) {
    val result = snackbarHostState.showSnackbar(
        message = "\"$name\" removed",
        actionLabel = "Undo",
        duration = SnackbarDuration.Long,
    )
    if (result == SnackbarResult.ActionPerformed) {
        // The block definition is rebuilt only after Undo is tapped, so nothing is computed for
        // removals the user keeps.
        val def = restoredBlockDef(waypoint)
        if (def != null) {
            viewModel.addBlock(def)
        } else {
            // A null definition gets a second snackbar explaining why, rather than Undo silently
            // doing nothing.
            snackbarHostState.showSnackbar(
                "Couldn't restore \"$name\" — missing block details",
            )
        }
    }
}
