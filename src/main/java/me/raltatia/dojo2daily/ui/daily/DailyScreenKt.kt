package me.raltatia.dojo2daily.ui.daily

import androidx.compose.runtime.MutableState

// State helpers used by the escalating loading card: reading and writing its
// escalated and retrying flags, and the retry click handler.

private var MutableState<Boolean>.isEscalated: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isRetrying: Boolean
    get() = value
    set(value) {
        this.value = value
    }

// Ignores further clicks while a retry is already in progress.
private fun MutableState<Boolean>.onRetryClicked(onRetry: () -> Unit) {
    if (!isRetrying) {
        // Set before onRetry runs, so a click arriving during the callback is ignored; nothing
        // here clears it again.
        isRetrying = true
        onRetry()
    }
}
