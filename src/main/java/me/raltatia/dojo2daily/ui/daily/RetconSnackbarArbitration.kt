package me.raltatia.dojo2daily.ui.daily

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

/**
 * Whether the currently shown snackbar may be preempted by a retcon undo confirmation:
 * only a [SnackbarDuration.Short] snackbar qualifies.
 */
fun shouldPreemptForRetconUndo(visuals: SnackbarVisuals?): Boolean =
    visuals?.duration == SnackbarDuration.Short

/**
 * Whether the currently shown snackbar should be dismissed during retcon undo cleanup:
 * only a [SnackbarDuration.Indefinite] snackbar qualifies.
 */
fun shouldDismissOnRetconUndoCleanup(visuals: SnackbarVisuals?): Boolean =
    visuals?.duration == SnackbarDuration.Indefinite
