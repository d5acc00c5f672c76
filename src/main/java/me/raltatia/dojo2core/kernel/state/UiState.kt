/*
 * Models a screen's load state: loading, not configured, loaded data, or an error. An error
 * carries a message, an optional HTTP code and detail, and a retry delay that defaults to 0.
 */
package me.raltatia.dojo2core.kernel.state

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data object NotConfigured : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(
        val message: String,
        val httpCode: Int? = null,
        val retryAfterSec: Int = 0,
        val detail: String? = null,
    ) : UiState<Nothing>
}
