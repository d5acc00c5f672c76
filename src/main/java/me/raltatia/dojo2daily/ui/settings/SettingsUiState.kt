/*
 * Holds the Settings form fields and save feedback; motion save errors are tracked separately from
 * saveStatus.
 */
package me.raltatia.dojo2daily.ui.settings

import me.raltatia.dojo2core.kernel.state.MotionLevel

data class SettingsUiState(
    val serverUrl: String = "",
    val apiKey: String = "",
    val motionLevel: MotionLevel? = null,
    val saveStatus: SaveStatus = SaveStatus.Idle,
    val motionSaveError: String? = null,
)
