package me.raltatia.dojo2daily.ui.reflect

import me.raltatia.dojo2daily.data.remote.dto.ReflectPrepResponse

/**
 * UI-side reflect state.
 *
 * - [Loading]                  — initial load in flight.
 * - [NotConfigured]            — Settings not yet saved.
 * - [Loaded]                   — data from API.
 * - [Submitting]               — submit in flight.
 * - [Submitted]                — success; carries the written path, if any.
 * - [Error]                    — failure from load OR submit.
 */
sealed interface ReflectUiState {
    data object Loading : ReflectUiState
    /**
     * A separate state from Error, so missing settings are not reported as a failure.
     */
    data object NotConfigured : ReflectUiState
    data class Loaded(val data: ReflectPrepResponse) : ReflectUiState
    /**
     * Submitting holds no data, so the loaded response is not kept in state while a submit is in
     * flight.
     */
    data object Submitting : ReflectUiState
    /** Success — carries the written path, if any. */
    data class Submitted(val writtenPath: String?) : ReflectUiState
    /**
     * Error from load or submit. [isConnectionIssue] marks a failed submit. [detail] is optional extra
     * text. [httpCode] and [retryDelaySeconds] describe the failed response, when there was one.
     */
    data class Error(
        val message: String,
        val isConnectionIssue: Boolean = false,
        val httpCode: Int? = null,
        val retryDelaySeconds: Int = 0,
        val detail: String? = null,
    ) : ReflectUiState
}
