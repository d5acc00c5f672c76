/*
 * Fetches reflection prep data and publishes it as a ReflectUiState, counting consecutive failures
 * in retryAttempt. A 2xx with a body resets the counter, passes the body's date to
 * restoreDraftIfValid, then publishes Loaded. Failures bump the counter and publish an Error whose
 * retry delay comes from retryBackoffSec.
 */
package me.raltatia.dojo2daily.ui.reflect

import java.util.concurrent.CancellationException

import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.logic.retryBackoffSec

internal suspend fun ReflectViewModel.load(api: RitualApi) {
    try {
        val response = api.getReflectPrep().execute()
        if (!response.isSuccessful) {
            // Incremented before the delay is computed, so the first failure passes 1 to
            // retryBackoffSec.
            retryAttempt += 1
            val code = response.code()
            logger.warn("ReflectViewModel", "HTTP $code")
            // A 404 gets a zero retry delay, while every other code backs off by the current
            // retryAttempt.
            _uiState.value = ReflectUiState.Error(
                message = ReflectViewModel.errorMessage(code),
                httpCode = code,
                retryDelaySeconds = if (code == 404) 0 else retryBackoffSec(retryAttempt),
                detail = ReflectViewModel.errorDetail(code),
            )
            return
        }
        // Reset on any 2xx, even when the body turns out empty; that Error sets no
        // retryDelaySeconds.
        retryAttempt = 0
        val body = response.body()
        if (body != null) {
            // Draft restoration runs before Loaded is published and is keyed on the prep date.
            restoreDraftIfValid(body.date)
            _uiState.value = ReflectUiState.Loaded(body)
        } else {
            logger.warn("ReflectViewModel", "Empty body (${response.code()})")
            _uiState.value = ReflectUiState.Error(
                message = "Empty response (${response.code()})",
                httpCode = response.code(),
                detail = "The server responded successfully but returned no data.",
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates and does not count as a failed attempt.
        throw e
    } catch (e: Exception) {
        // Exceptions also count toward the backoff and, unlike a 404, are never given a zero
        // delay.
        retryAttempt += 1
        logger.error("ReflectViewModel", "Load failed", e)
        _uiState.value = ReflectUiState.Error(
            message = e.message ?: "Connection failed",
            retryDelaySeconds = retryBackoffSec(retryAttempt),
            detail = "Could not reach the server. Verify the URL in Settings is correct, " +
                "the server is running, and your device has network access.",
        )
    }
}
