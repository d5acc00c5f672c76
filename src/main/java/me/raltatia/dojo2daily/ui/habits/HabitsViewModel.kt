/*
 * Keeps the screen's habit-definition list in a state flow and turns edit and create requests into
 * repository calls. Creation starts a first fetch that shows a spinner. After each successful edit
 * or creation, the list reloads in the background without the spinner. Only sync failures for
 * habit-definition edits or additions that are flagged for the user reach the one-shot error
 * stream. Other operation types are ignored.
 */
package me.raltatia.dojo2daily.ui.habits

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.domain.repository.HabitDefChanges

/**
 * Loads the full list of habit definitions and applies edits and creations
 * through the repository. Also observes [DailyRitualRepository.observeSyncFailures]
 * for the two habit-definition operation types and surfaces their user messages.
 */
class HabitsViewModel(
    private val repository: DailyRitualRepository,
    private val logger: DojoLogger = DojoLogger.default,
) : ViewModel() {

    /**
     * Holds Loading until the first fetch finishes, then either Loaded with the definitions or
     * Unloadable.
     */
    private val _listState = MutableStateFlow<HabitsListState>(HabitsListState.Loading)
    val listState: StateFlow<HabitsListState> = _listState.asStateFlow()

    /**
     * With one extra slot and DROP_OLDEST, tryEmit never suspends or fails, and a burst keeps only
     * the newest message. Because there is no replay, a message emitted while nothing collects is
     * lost.
     */
    private val _errorMessage = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val errorMessage: SharedFlow<String> = _errorMessage.asSharedFlow()

    init {
        fetch(showSpinner = true)
        // Only habit-definition edit/add failures flagged for the user are
        // surfaced here, as their user-facing message.
        viewModelScope.launch {
            // Once catch handles an upstream error, the stream completes, so later sync failures
            // go unobserved for the rest of this ViewModel's life.
            repository.observeSyncFailures()
                .catch { e ->
                    if (e is CancellationException) throw e
                    logger.error(TAG, "observeSyncFailures stream failed", e)
                }
                .collect { failure ->
                    if (failure.surfaceToUser &&
                        (failure.opType == OperationType.EDIT_HABIT_DEF ||
                            failure.opType == OperationType.ADD_HABIT_DEF)
                    ) {
                        _errorMessage.tryEmit(failure.userMessage)
                    }
                }
        }
    }

    private fun fetch(showSpinner: Boolean) {
        // When showSpinner is false, the current list stays visible until the reload lands. A
        // failed reload still replaces it with Unloadable.
        if (showSpinner) _listState.value = HabitsListState.Loading
        viewModelScope.launch {
            try {
                val defs = repository.getHabitDefinitions()
                _listState.value = HabitsListState.Loaded(defs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "getHabitDefinitions failed", e)
                _listState.value = HabitsListState.Unloadable
            }
        }
    }

    /**
     * Reloads without the spinner, so existing content stays on screen.
     */
    fun refresh() = fetch(showSpinner = false)

    fun saveEdit(name: String, changes: HabitDefChanges) {
        viewModelScope.launch {
            try {
                repository.editHabitDefinition(name, changes)
                // Reached only if the repository call returns normally. The reload runs in its own
                // coroutine.
                fetch(showSpinner = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The list state is left unchanged here, so the screen keeps showing its last
                // loaded definitions.
                logger.error(TAG, "editHabitDefinition('$name') failed", e)
                // error surfaces via repository.observeSyncFailures(), wired in init
            }
        }
    }

    fun createHabit(
        name: String,
        freq: String,
        durationHint: Int?,
        load: String?,
        affinity: String?,
    ) {
        viewModelScope.launch {
            try {
                repository.addHabitDefinition(name, freq, durationHint, load, affinity)
                // For example, after a successful add of a new habit, this reload turns Loaded(old
                // list) into Loaded(list including the new habit).
                fetch(showSpinner = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "addHabitDefinition('$name') failed", e)
                // error surfaces via repository.observeSyncFailures(), wired in init
            }
        }
    }

    /** Retire shortcut. */
    fun retire(name: String) = saveEdit(name, HabitDefChanges(freq = "track"))

    /** Restore shortcut — undoes [retire]. */
    fun restore(name: String) = saveEdit(name, HabitDefChanges(freq = "1 weekly"))
}
