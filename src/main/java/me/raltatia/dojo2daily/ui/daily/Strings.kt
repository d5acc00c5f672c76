package me.raltatia.dojo2daily.ui.daily

/** User-facing texts shared by more than one Daily composable. */
object Strings {
    object App {
        const val saveToTasksDialogConfirm = "Save to Tasks"
        const val saveToTasksDialogDismiss = "Cancel"
    }
}
