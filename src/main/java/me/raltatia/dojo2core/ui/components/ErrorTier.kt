package me.raltatia.dojo2core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Severity tier for an error surface, each with its icon and the
 * title shown when no other title is given.
 */
internal enum class ErrorTier(val icon: ImageVector, val defaultTitle: String) {
    /**
     * The enum is internal, so these tiers and fallback titles are visible only within the core.
     */
    INFO(Icons.Outlined.Info, "Not available"),
    WARNING(Icons.Outlined.Warning, "Server issue"),
    ERROR(Icons.Outlined.CloudOff, "Connection failed"),
}
