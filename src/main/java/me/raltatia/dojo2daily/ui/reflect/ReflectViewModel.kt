/*
 * Drives the evening reflection screen: load and submit each publish their in-flight state to
 * uiState at once, then do the network work on Dispatchers.IO in viewModelScope. The form draft
 * lives in its own flow; edits update memory first and are persisted in the background, and the
 * draft can be restored for a given day or cleared. The last submitted request is kept so it can
 * be sent again. Companion functions turn an HTTP code into an error's message and detail text.
 */
package me.raltatia.dojo2daily.ui.reflect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.reflect.ReflectDraft
import me.raltatia.dojo2daily.data.reflect.ReflectDraftStore
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.ReflectCompleteRequest

const val ALREADY_REFLECTED_TODAY: String = "Already reflected today"

/** The evening reflection: loads today's prep, keeps the form as a draft and submits it. */
class ReflectViewModel(
    private val api: RitualApi,
    private val draftStore: ReflectDraftStore?,
    internal val logger: DojoLogger = DojoLogger.default,
) : ViewModel() {
    /**
     * Writable anywhere in the module, while the UI only observes the read-only uiState view of
     * it.
     */
    internal val _uiState = MutableStateFlow<ReflectUiState>(ReflectUiState.Loading)
    val uiState: StateFlow<ReflectUiState> = _uiState

    private val _draft = MutableStateFlow<ReflectDraft?>(null)
    /** The form's entries, restored from the store for the prep's day. */
    val draft: StateFlow<ReflectDraft?> = _draft

    /** Failed loads in a row; sets the retry delay. */
    internal var retryAttempt = 0

    /** The request of a submit not yet done, to be sent again. */
    internal var lastSubmitRequest: ReflectCompleteRequest? = null

    /**
     * Starts the first load on construction, so the screen never has to trigger it.
     */
    init {
        load()
    }

    fun load() {
        // Set before the launch, so Loading shows immediately, including on a retry from an Error
        // state.
        _uiState.value = ReflectUiState.Loading
        viewModelScope.launch(Dispatchers.IO) { load(api) }
    }

    fun updateDraft(draft: ReflectDraft) {
        // Memory is updated first so the form shows the edit at once; with a null draftStore the
        // draft is kept only in memory.
        _draft.value = draft
        viewModelScope.launch(Dispatchers.IO) { draftStore?.saveDraft(draft) }
    }

    fun submit(request: ReflectCompleteRequest) {
        // Stored before the launch so a failed submit can resend the same request.
        lastSubmitRequest = request
        _uiState.value = ReflectUiState.Submitting
        viewModelScope.launch(Dispatchers.IO) { executeSubmit(api, request) }
    }

    internal suspend fun awaitClearDraft() {
        draftStore?.clearDraft()
        _draft.value = null
    }

    internal suspend fun restoreDraftIfValid(date: String) {
        // With no draftStore this sets the draft to null, replacing any entries held in memory.
        _draft.value = draftStore?.restoreFor(date)
    }

    companion object {
        /**
         * Example: 503 falls in 500..599 and gives "Server error (HTTP 503)"; 418 matches no case
         * and gets the generic load text.
         */
        fun errorMessage(code: Int): String = when (code) {
            401, 403 -> "Not authorised (HTTP $code)"
            404 -> "Nothing to reflect on yet"
            in 500..599 -> "Server error (HTTP $code)"
            else -> "Could not load the reflection (HTTP $code)"
        }

        fun errorDetail(code: Int): String? = when (code) {
            401, 403 -> "Check the API key in Settings."
            404 -> "The server has no reflection prep for today."
            else -> null
        }

        /**
         * Unlike errorMessage, 404 has no case here, so it gets the generic "not saved" text.
         */
        fun submitErrorMessage(code: Int): String = when (code) {
            401, 403 -> "Not authorised (HTTP $code)"
            in 500..599 -> "Server error (HTTP $code)"
            else -> "The reflection was not saved (HTTP $code)"
        }

        /**
         * Every code except 401 and 403 gets the resend hint, so this never returns null.
         */
        fun submitErrorDetail(code: Int): String? = when (code) {
            401, 403 -> "Check the API key in Settings."
            else -> "Your entries are kept; send them again."
        }
    }
}
