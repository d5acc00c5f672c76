package me.raltatia.dojo2daily.ui.settings

/**
 * Save feedback state: an explicit Saving indicator and a Saved confirmation.
 */
sealed interface SaveStatus {
    /**
     * SettingsUiState starts here, before any save has been attempted.
     */
    data object Idle : SaveStatus
    data object Saving : SaveStatus
    data object Saved : SaveStatus
    data class Failed(val message: String) : SaveStatus
}
