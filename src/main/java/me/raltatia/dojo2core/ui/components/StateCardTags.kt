/*
 * Compile-time string constants naming the not-configured, error and loading state elements, plus
 * their open-settings and retry actions.
 */
package me.raltatia.dojo2core.ui.components

object StateCardTags {
    const val NOT_CONFIGURED = "state-not-configured"
    const val OPEN_SETTINGS = "state-open-settings"
    const val ERROR = "state-error"
    const val ERROR_RETRY = "state-error-retry"
    const val LOADING = "state-loading"
}
