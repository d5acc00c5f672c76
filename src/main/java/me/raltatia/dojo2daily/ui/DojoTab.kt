package me.raltatia.dojo2daily.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The top-level tabs of the Dojo shell, each with its label and icon.
 */
enum class DojoTab(val label: String, val icon: ImageVector) {
    /**
     * Constant names feed RootTags.tabIcon, so renaming a constant changes its icon test tag.
     */
    DAILY("Daily", Icons.Outlined.WbSunny),
    REFLECT("Reflect", Icons.Outlined.Bedtime),
}
