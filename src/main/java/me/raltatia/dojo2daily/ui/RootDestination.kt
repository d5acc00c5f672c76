package me.raltatia.dojo2daily.ui

/**
 * Which root screen is showing.
 */
enum class RootDestination { TABS, SETTINGS, DEBUG_LOG, HABITS }
