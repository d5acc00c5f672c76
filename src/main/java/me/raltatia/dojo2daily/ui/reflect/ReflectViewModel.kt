package me.raltatia.dojo2daily.ui.reflect

/**
 * Compared as exact text, so a wording change alters every match.
 */
const val ALREADY_REFLECTED_TODAY: String = "Already reflected today"
