/*
 * Sends a reflection-completion request through the API and turns the outcome into a
 * ReflectUiState. A 2xx with a body, or a 409, clears lastSubmitRequest and awaits the draft clear
 * before Submitted is published. Other HTTP failures, empty bodies and exceptions become Error
 * states flagged as connection issues.
 */
package me.raltatia.dojo2daily.ui.reflect

import java.util.concurrent.CancellationException

import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.ReflectCompleteRequest

internal suspend fun ReflectViewModel.executeSubmit(api: RitualApi, request: ReflectCompleteRequest) {
    try {
        val response = api.completeReflection(request).execute()
        if (!response.isSuccessful) {
            // 409 is treated as a successful submission without a written path
            if (response.code() == 409) {
                // The pending request is dropped and the draft clear is awaited before Submitted
                // is set, so observers only see Submitted once the draft is cleared.
                lastSubmitRequest = null
                awaitClearDraft()
                _uiState.value = ReflectUiState.Submitted(null)
                return
            }
            val code = response.code()
            logger.warn("ReflectViewModel", "HTTP $code")
            // Other non-2xx codes leave lastSubmitRequest in place, and the code-specific helpers
            // supply the text; for example, a 500 yields an Error with httpCode 500.
            _uiState.value = ReflectUiState.Error(
                message = ReflectViewModel.submitErrorMessage(code),
                isConnectionIssue = true,
                httpCode = code,
                detail = ReflectViewModel.submitErrorDetail(code),
            )
            return
        }
        val body = response.body()
        if (body != null) {
            lastSubmitRequest = null
            awaitClearDraft()
            _uiState.value = ReflectUiState.Submitted(body.writtenPath)
        } else {
            logger.warn("ReflectViewModel", "Empty submit body (${response.code()})")
            // A 2xx with no body is reported as an error and, unlike the success path, keeps
            // lastSubmitRequest.
            _uiState.value = ReflectUiState.Error(
                message = "Empty response (${response.code()})",
                isConnectionIssue = true,
                httpCode = response.code(),
                detail = "The server responded successfully but returned no data.",
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a connection
        // error.
        throw e
    } catch (e: Exception) {
        logger.error("ReflectViewModel", "Submit failed", e)
        // Any other exception becomes an Error without an httpCode; the exception's own message is
        // preferred over the generic text.
        _uiState.value = ReflectUiState.Error(
            message = e.message ?: "Connection failed",
            isConnectionIssue = true,
            detail = "Could not reach the server. Verify the URL in Settings is correct, " +
                "the server is running, and your device has network access.",
        )
    }
}
