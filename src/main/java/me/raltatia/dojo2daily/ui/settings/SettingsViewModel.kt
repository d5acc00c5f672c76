package me.raltatia.dojo2daily.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.SettingsRepository
import me.raltatia.dojo2core.kernel.state.MotionLevel

/**
 * ViewModel for the Settings screen. On init it pre-fills the fields from
 * the persisted settings.
 */
class SettingsViewModel(
    private val settingsStore: SettingsRepository,
    // Used to report failures when loading or saving settings.
    private val logger: DojoLogger = DojoLogger.default
) : ViewModel() {

    /**
     * Holds default values until the first settings emission arrives.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // Pre-fill from persisted settings. Only the first value fills the
        // connection fields so later saves don't overwrite what the user is
        // currently editing.
        // CancellationException is rethrown so structured concurrency keeps
        // working if the VM is cleared mid-collection.
        viewModelScope.launch {
            try {
                // Local to this coroutine, so the connection fields are filled once per ViewModel
                // instance.
                var hydrated = false
                settingsStore.settings.collect { settings ->
                    if (!hydrated) {
                        hydrated = true
                        _uiState.value = _uiState.value.copy(
                            serverUrl = settings.serverUrl.orEmpty(),
                            apiKey = settings.apiKey.orEmpty(),
                            motionLevel = settings.motionLevel
                        )
                    } else {
                        // Keep the motion preference live without clobbering
                        // an in-progress edit of the connection fields.
                        _uiState.value = _uiState.value.copy(
                            motionLevel = settings.motionLevel
                        )
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Reaching here ends the collection, so later motion changes no longer reach the
                // UI state.
                logger.error(TAG, "Failed to load settings", e)
                _uiState.value = _uiState.value.copy(
                    saveStatus = SaveStatus.Failed("Could not load saved settings")
                )
            }
        }
    }

    fun onServerUrlChanged(url: String) {
        // Editing resets the status so a stale Saved or Failed message is not shown against new
        // input.
        _uiState.value = _uiState.value.copy(serverUrl = url, saveStatus = SaveStatus.Idle)
    }

    fun onApiKeyChanged(key: String) {
        _uiState.value = _uiState.value.copy(apiKey = key, saveStatus = SaveStatus.Idle)
    }

    /** Validates the inputs, then persists the server URL and API key. */
    fun save() {
        // The snapshot taken here is what gets written, so edits made while the save runs are not
        // persisted by this call.
        val state = _uiState.value

        if (state.serverUrl.isBlank()) {
            _uiState.value = state.copy(saveStatus = SaveStatus.Failed("Server URL is required"))
            return
        }
        if (!state.serverUrl.startsWith("http://") && !state.serverUrl.startsWith("https://")) {
            _uiState.value = state.copy(
                saveStatus = SaveStatus.Failed("Server URL must start with http:// or https://")
            )
            return
        }

        _uiState.value = state.copy(saveStatus = SaveStatus.Saving)
        viewModelScope.launch {
            // Either write can fail; a failure ends the save with a Failed
            // status instead of leaving it in Saving.
            settingsStore.saveServerUrl(state.serverUrl).onFailure { e ->
                logger.error(TAG, "Failed to save server URL", e)
                // Status updates copy the current state rather than the snapshot, so fields edited
                // during the save are kept.
                _uiState.value = _uiState.value.copy(
                    saveStatus = SaveStatus.Failed(
                        "Failed to save server URL: ${e.message ?: "unknown error"}"
                    )
                )
                // Returning here skips the API key write, leaving the stored key unchanged when
                // the URL write fails.
                return@launch
            }
            // A whitespace-only key counts as blank and clears the stored key.
            val apiKeyResult = if (state.apiKey.isNotBlank()) {
                settingsStore.saveApiKey(state.apiKey)
            } else {
                // Blank key clears any stored key.
                settingsStore.clearApiKey()
            }
            apiKeyResult.onFailure { e ->
                logger.error(TAG, "Failed to save API key", e)
                _uiState.value = _uiState.value.copy(
                    saveStatus = SaveStatus.Failed(
                        "Failed to save API key: ${e.message ?: "unknown error"}"
                    )
                )
                return@launch
            }
            // A successful save also drops any pending motion save error.
            _uiState.value = _uiState.value.copy(saveStatus = SaveStatus.Saved, motionSaveError = null)
        }
    }

    /**
     * Persist the motion preference. Fire-and-forget; a write failure is
     * logged and surfaced through the motion save error.
     */
    fun setMotionLevel(level: MotionLevel) {
        viewModelScope.launch {
            settingsStore.saveMotionLevel(level).onFailure { e ->
                logger.error(TAG, "Failed to save motion level", e)
                _uiState.value = _uiState.value.copy(
                    motionSaveError = "Failed to save motion preference: " +
                        (e.message ?: "unknown error")
                )
            }.onSuccess {
                // A success clears a previously surfaced error so the UI
                // doesn't claim a save failed that later succeeded.
                if (_uiState.value.motionSaveError != null) {
                    _uiState.value = _uiState.value.copy(motionSaveError = null)
                }
            }
        }
    }

    companion object {
        private const val TAG = "SettingsViewModel"
    }
}
