package me.raltatia.dojo2daily.ui

/**
 * Stable test tags for the root tab shell.
 */
object RootTags {
    /**
     * Tests match these exact strings, so changing a value breaks lookups by tag.
     */
    const val BACK = "root-back"

    /** Header actions for the habits and settings destinations. */
    const val HABITS_ACTION = "root-habits-action"
    const val SETTINGS_ACTION = "root-settings-action"

    /** Deterministic tab icon ids: `tab-icon-<TAB>`. */
    fun tabIcon(tab: DojoTab) = "tab-icon-${tab.name}"
}
