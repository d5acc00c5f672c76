package me.raltatia.dojo2core.platform.settings

/**
 * File-private, so repeating the DataStore file's tag does not clash.
 */
private const val TAG = "SettingsStore"
