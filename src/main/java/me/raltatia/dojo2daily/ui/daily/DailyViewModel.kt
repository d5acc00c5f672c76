package me.raltatia.dojo2daily.ui.daily

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.EnergyUpdateRequest
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.logic.absoluteScheduleMinutes
import me.raltatia.dojo2daily.domain.logic.isLate
import me.raltatia.dojo2daily.domain.logic.restoredBlockDef
import me.raltatia.dojo2daily.domain.logic.nextLoad
import me.raltatia.dojo2daily.domain.logic.RescheduleOutcome
import me.raltatia.dojo2daily.domain.logic.rescheduleTomorrow as rescheduleTomorrowOutcome
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.SweepResult
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.model.TaskDue
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

private const val TAG = "DailyViewModel"
internal const val OBSERVE_FAILURE_MESSAGE = "Could not load daily ritual. Please try again."
private const val ENERGY_NOT_CONFIGURED_MESSAGE = "Could not save energy level"

/** Last prep we could show while cached, loading or failed. */
internal fun DailyRitualState.cachedOrNull(): DailyPrep? = when (this) {
    is DailyRitualState.Cached -> data
    is DailyRitualState.Loading -> cached
    is DailyRitualState.Error -> cached
    DailyRitualState.Empty -> null
}

/**
 * State source for the daily ritual screen.
 *
 * Bridges [DailyRitualRepository] state to the UI via [StateFlow]s. All mutations are forwarded
 * to the repository.
 *
 * @param repository The domain repository that owns all data and sync operations.
 * @param initialDate The date whose plan to load.
 */
class DailyViewModel(
    internal val repository: DailyRitualRepository,
    initialDate: LocalDate = LocalDate.now(),
    /**
     * Source of the local "today"; injectable so tests can pin it. Used as the fallback
     * whenever the server `today` has not been observed yet.
     */
    internal val clockToday: () -> LocalDate = { LocalDate.now() },
    private val clockNow: () -> LocalTime = { LocalTime.now() },
    private val ritualApi: RitualApi? = null,
    private val ioContext: CoroutineContext = Dispatchers.IO,
    internal val logger: DojoLogger = DojoLogger.default,
) : ViewModel() {

    companion object {
        /**
         * Length given to a block created from a saved task.
         */
        const val SCHEDULE_DEFAULT_DURATION_MIN = 90
        const val FUTURE_RETCON_ERROR =
            "You can't record a completion in the future. Pick a time earlier than now."
        const val TASK_SCHEDULED_MESSAGE = "Added to plan"
        const val REMOVED_FROM_PLAN_MESSAGE = "Removed from plan"
        const val SAVED_TO_TASKS_MESSAGE = "Saved to Tasks"
        const val REFLOW_FAILED_MESSAGE = "Could not reflow today's plan"
        // Tapping an already-done task is a no-op: the plan block stays.
        const val ALREADY_DONE_MESSAGE = "Already done — its block stays on the plan"
        // Shown on a manual sweep when the vault reports busy.
        const val SWEEP_LOCK_MESSAGE = "Vault is busy — try again shortly"
        // Shown on a manual sweep when the server is unreachable.
        const val SWEEP_OFFLINE_MESSAGE = "Couldn't sweep: no connection"

        /**
         * Diagnosis for a scheduled task whose server id is missing: advises running a sweep.
         */
        internal fun idLessDiagnosisMessage(title: String): String =
            "'$title' has no id yet — run a sweep"
    }

    // =========================================================================
    //  Primary state: repository state + date → mapped to DailyRitualState
    // =========================================================================

    internal var lastCached: DailyPrep? = null

    /** Currently displayed date. */
    internal val _currentDate = MutableStateFlow(initialDate)
    // Writing _currentDate moves [state] to that date's plan; flatMapLatest cancels the previous
    // date's observation, so a late emission for the old date cannot overwrite the new one.
    val currentDate: StateFlow<LocalDate> = _currentDate.asStateFlow()

    /** Fires a re-subscription of [state] for the current date (see [refresh]). */
    private val retrySignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** The main daily ritual state flow — observes the repository's plan for the viewed date. */
    val state: StateFlow<DailyRitualState> =
        combine(_currentDate, retrySignal.onStart { emitOnStart() }, ::dateOnRefresh)
            .transformLatest<LocalDate, DailyRitualState> { date -> DailyStateForDate(this@DailyViewModel).invoke(this, date) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DailyRitualState.Loading(null))

    /**
     * Server "today": the date of the first cached day, then as relayed from the screen via
     * [onDayRolled]. Starts `null` (unknown); readers fall back to [clockToday] while it is `null`.
     */
    internal val _serverToday = MutableStateFlow<LocalDate?>(null)
    // null until the first cached day or onDayRolled; readers fall back to clockToday().
    val serverToday: StateFlow<LocalDate?> = _serverToday.asStateFlow()

    // Block ids of waypoints that are late for the viewed date.
    val lateBlockIds: StateFlow<Set<BlockId>> =
        combine(state, _currentDate) { s, viewedDate ->
            s.cachedOrNull()
                ?.waypoints
                ?.filter { isLate(it, viewedDate, clockToday, clockNow) }
                ?.mapNotNull { wp -> wp.blockId }
                ?.toSet()
                ?: emptySet()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // Blocks that run past midnight into the next day; ids are empty while no plan is cached.
    val overflowedBlockIds: StateFlow<Set<BlockId>> =
        OverflowedBlockIdsFlow(state).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // null while the state holds no cached plan.
    val scheduleEndMinutes: StateFlow<Int?> =
        ScheduleEndMinutesFlow(state).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // The cached plan's own date, which can differ from the viewed date; null until a plan is
    // cached.
    val scheduleStartDate: StateFlow<LocalDate?> =
        PrepDateFlow(state).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Minutes of "now" on the schedule axis; only painted while today is the viewed date.
    val nowMinutes: StateFlow<Int?> =
        combine(state, _currentDate, _serverToday) { s, viewedDate, today ->
            val startDate =
                s.cachedOrNull()?.date
                    ?: return@combine null
            // "Now" is painted only on the live day: the server today once onDayRolled has fed it,
            // else clockToday(). Any other viewed date yields null, and so does a state with no
            // cached plan.
            if (viewedDate != (today ?: clockToday())) return@combine null
            // The day offset counts whole days from the plan's start date to the local
            // clockToday(). For a plan that started the day before, at 01:30 this passes "01:30"
            // with offset 1, so "now" lands past the first day on the same axis as the waypoints.
            absoluteScheduleMinutes(
                clockNow().let { "%02d:%02d".format(it.hour, it.minute) },
                ChronoUnit.DAYS.between(startDate, clockToday()).toInt(),
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // True only when the viewed date is the live day — the server "today" when known, else
    // the local clockToday().
    val showOverdue: StateFlow<Boolean> =
        combine(_serverToday, _currentDate) { today, viewed ->
            viewed == (today ?: clockToday())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    // ===== Save-to-Tasks default "today" =====================================

    /**
     * Default date for the save-to-Tasks dialog: the viewed day's prep date when cached, else
     * [clockToday].
     */
    val saveToTasksToday: StateFlow<LocalDate> =
        TodayDateFlow(PrepDateFlow(state), this).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), clockToday())

    // =========================================================================
    //  Energy Quick Tap
    // =========================================================================

    /* Backing slot behind the transient "enter energy now" quick-tap affordance, set to the
     * block's [BlockId]; reset to `null` once the affordance is resolved (submitted or
     * dismissed) or when the viewed date changes (see [navigateToDate], [navigateToToday]). */
    private val _energyQuickTapBlockId = MutableStateFlow<BlockId?>(null)
    val energyQuickTapBlockId: StateFlow<BlockId?> = _energyQuickTapBlockId.asStateFlow()

    // =========================================================================
    //  Retcon Modal
    // =========================================================================

    /** Transient "set a specific done time" modal state. */
    private val _pendingRetcon = MutableStateFlow<PendingRetcon?>(null)
    val pendingRetcon: StateFlow<PendingRetcon?> = _pendingRetcon.asStateFlow()

    // =========================================================================
    //  Retcon Undo
    //
    //  A committed retcon opens a window in which the user can tap "Undo" to
    //  revoke it. A second retcon supersedes whatever undo window is open.
    // =========================================================================

    // The last retcon that can still be revoked — null when none, or once it has
    // expired / already been undone.
    internal val _retconUndo = MutableStateFlow<RetconUndoTarget?>(null)
    val retconUndo: StateFlow<RetconUndoTarget?> = _retconUndo.asStateFlow()
    // Auto-close timer for the open undo window; set only after a retcon write succeeds.
    private var retconUndoJob: Job? = null

    // =========================================================================
    //  Detail panel
    // =========================================================================

    // View-only toggle for the detail panel; starts visible.
    private val _showDetail = MutableStateFlow(true)
    val showDetail: StateFlow<Boolean> = _showDetail.asStateFlow()

    // =========================================================================
    //  Sync engine: retry queue visibility, retry/dismiss actions
    // =========================================================================

    /**
     * The repository's sync status as a [StateFlow]. Caches the last emitted value so a
     * stream failure re-emits it instead of dropping the collector.
     */
    private var lastSyncStatus: SyncStatus = SyncStatus.Synced

    // A failed stream is logged and replaced by one emission of the last good status. The stream
    // then ends, so the StateFlow keeps that value rather than failing its collectors.
    val syncStatus: StateFlow<SyncStatus> =
        repository
            .observeSyncStatus()
            .onEach { status -> lastSyncStatus = status }
            .catch { cause ->
                if (cause is CancellationException) throw cause
                logger.error(TAG, "observeSyncStatus stream failed", cause)
                // Before any emission this is Synced, the same as the stateIn initial value.
                emit(lastSyncStatus)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SyncStatus.Synced)

    /**
     * The repository's failed operations — same last-value fallback as [syncStatus].
     */
    private var lastFailedOps: List<FailedOperation> = emptyList()

    // Same fallback as syncStatus: a failure re-emits the last list, empty if none was seen.
    val failedOps: StateFlow<List<FailedOperation>> =
        repository
            .observeFailedOperations()
            .onEach { ops -> lastFailedOps = ops }
            .catch { cause ->
                if (cause is CancellationException) throw cause
                logger.error(TAG, "observeFailedOperations stream failed", cause)
                emit(lastFailedOps)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // View-only toggle for the failed-operations detail.
    private val _failedOpsVisible = MutableStateFlow(false)
    val failedOpsVisible: StateFlow<Boolean> = _failedOpsVisible.asStateFlow()

    /**
     * The day rolled without the user navigating — re-feed [serverToday].
     */
    fun onDayRolled(newToday: LocalDate) {
        // Only the server today is updated; the viewed date stays put until navigateToToday.
        _serverToday.value = newToday
    }

    // =========================================================================
    //  Error feedback
    // =========================================================================

    internal val _errorMessage = MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    // One buffered slot with DROP_OLDEST means tryEmit never fails. A slow collector sees only the
    // newest message, and with no collector messages are dropped. Success notices such as "Added
    // to plan" and sweep counts travel here too.
    val errorMessage: SharedFlow<String> = _errorMessage.asSharedFlow()

    init {
        // Surfaces sync failures reported by the repository.
        viewModelScope.launch {
            // After a stream failure it is logged and collection ends; later sync failures are not
            // surfaced by this collector.
            repository
                .observeSyncFailures()
                .catch { cause -> SyncFailureCatch(this@DailyViewModel)(this, cause) }
                .collect(SyncFailureCollector(this@DailyViewModel))
        }
    }

    // Up to four undo offers are buffered; past that, the oldest is dropped.
    internal val _taskUndo = MutableSharedFlow<TaskUndoEvent>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val taskUndo: SharedFlow<TaskUndoEvent> = _taskUndo.asSharedFlow()

    /** Server `task_ref`s of current waypoints — the "scheduled" marker set (empty while loading/error). */
    val scheduledTaskIds: StateFlow<Set<String>> =
        PrepTaskRefsFlow(state).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /** `task_ref`s of completed waypoints. */
    val completedTaskIds: StateFlow<Set<String>> =
        CompletedTaskRefsFlow(state).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // Task ids with a schedule/remove dispatch in flight; a second tap on the same task
    // is ignored until the first resolves.
    private val inFlightTaskRefs = mutableSetOf<String>()

    // One latch shared by manualSweep and ambientSweep; runSweep clears it in finally.
    private val _sweepInFlight = MutableStateFlow(false)
    val sweepInFlight: StateFlow<Boolean> = _sweepInFlight.asStateFlow()

    private val _submitInFlight = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _submitInFlight.asStateFlow()

    // =========================================================================
    //  Energy Quick Tap
    // =========================================================================

    /**
     * Shows the transient "enter energy now" quick-tap affordance for [blockId].
     */
    fun showEnergyQuickTap(blockId: BlockId) {
        // Replaces any block id already shown.
        _energyQuickTapBlockId.value = blockId
    }

    /**
     * Dismisses the quick-tap affordance without submitting.
     */
    fun dismissEnergyQuickTap() {
        _energyQuickTapBlockId.value = null
    }

    /**
     * Submits one block's energy level and clears the quick-tap slot.
     *
     * Only submits when a [RitualApi] was wired at construction. The request carries a
     * date only when the viewed day is not today.
     */
    fun submitEnergy(blockId: BlockId, energy: String) {
        // The affordance is cleared before any check, so it closes even when no RitualApi is wired
        // or the request fails.
        dismissEnergyQuickTap()

        val client =
            ritualApi ?: run {
                logger.error(TAG, "submitEnergy called with no RitualApi configured", null)
                _errorMessage.tryEmit(ENERGY_NOT_CONFIGURED_MESSAGE)
                return
            }

        val viewedDate = _currentDate.value
        val viewedToday = _serverToday.value ?: clockToday()
        // A null date means the live day. Any other viewed date is sent as its ISO string
        // (yyyy-MM-dd).
        val dateId = if (viewedDate == viewedToday) null else viewedDate.toString()

        // The call object is built here on the caller's thread; execute() runs inside a coroutine
        // on ioContext.
        val call = client.submitBlockEnergyById(blockId, EnergyUpdateRequest(energy), dateId)
        viewModelScope.launch(ioContext) { submitEnergy(call) }
    }

    /**
     * Resolves a block's label from the cached waypoints; null when the block isn't in the
     * cached plan.
     */
    private fun resolveBlockLabel(blockId: BlockId): String? =
        state.value.cachedOrNull()
            ?.waypoints
            ?.firstOrNull { it.blockId == blockId }
            ?.label

    /** Habit-name analog of [resolveBlockLabel]. */
    private fun resolveHabitLabel(id: BlockId): String? = state.value.cachedOrNull()?.habits?.firstOrNull { it.blockId == id }?.name

    /**
     * A retcon at a future minute is rejected. Compared via [LocalDateTime] against the
     * injectable clocks so it works for any viewed date.
     */
    internal fun isFutureRetcon(time: LocalTime): Boolean =
        LocalDateTime
            .of(_currentDate.value, time)
            .isAfter(LocalDateTime.of(clockToday(), clockNow()))

    // =========================================================================
    //  Block retcon
    // =========================================================================

    /**
     * Opens the retcon modal for [blockId], seeded with the block's label. Does not touch
     * the repository; [confirmBlockRetcon] does.
     */
    fun startBlockRetcon(blockId: BlockId) {
        // While a retcon modal is open, the first binding wins; a second start is logged and
        // dropped.
        val existing = _pendingRetcon.value
        if (existing != null) {
            // A slot is already bound — keep the first one.
            logger.warn(TAG, "startBlockRetcon: ignoring '$blockId' — slot already holds $existing")
            return
        }
        _pendingRetcon.value =
            PendingRetcon.Block(
                blockId,
                resolveBlockLabel(blockId),
            )
    }

    /** Dismisses the modal without committing. */
    fun dismissPendingRetcon() {
        _pendingRetcon.value = null
    }

    // =========================================================================
    //  Habit retcon
    // =========================================================================

    /** Stores the pending habit retcon so the screen can open the time picker. */
    fun requestHabitRetcon(id: BlockId) {
        // The block and habit retcons share one slot; an open block retcon also blocks this.
        val existing = _pendingRetcon.value
        if (existing != null) {
            logger.warn(TAG, "requestHabitRetcon: ignoring '${id.value}' — slot already holds $existing")
            return
        }
        _pendingRetcon.value =
            PendingRetcon.Habit(
                id,
                resolveHabitLabel(id),
            )
    }

    /** Executes a pending habit retcon and opens the undo window. */
    fun confirmHabitRetcon(time: LocalTime) {
        val pending = _pendingRetcon.value ?: return
        if (pending !is PendingRetcon.Habit) {
            // A block target reached the habit receiver — clear the slot.
            logger.error(TAG, "confirmHabitRetcon called while pending is $pending — clearing slot", null)
            _pendingRetcon.value = null
            return
        }
        val id = pending.id
        // The check compares full date-times. Viewing the previous day, 23:00 is accepted even
        // when the current time of day is 09:00. On the viewed day, 10:00 is rejected while it is
        // 09:00. The slot is left bound, so the modal stays open.
        if (isFutureRetcon(time)) {
            // Rejected; the modal stays open so the user can pick a past time.
            logger.warn(TAG, "Future retcon blocked: ${id.value} at $time on ${_currentDate.value}")
            _errorMessage.tryEmit(FUTURE_RETCON_ERROR)
            return
        }
        // Claim the slot first so a double-tap can't dispatch twice.
        val bound = _pendingRetcon.getAndUpdate { null }
        // The slot can change between the read above and the claim, so this re-checks both the
        // type and the id before dispatching.
        if (bound is PendingRetcon.Habit && bound.id == id) {
            // The label is resolved again from the current plan. The label captured when the modal
            // opened is the fallback, then a generic phrase.
            val displayLabel = resolveHabitLabel(id) ?: pending.label ?: "this habit"
            launchHabitRetcon(id, displayLabel, time)
        }
    }

    private fun launchHabitRetcon(
        id: BlockId,
        displayLabel: String,
        completedAt: LocalTime,
    ) {
        // A new retcon supersedes the open undo window: the old auto-close timer is cancelled and
        // the new target replaces the old one.
        retconUndoJob?.cancel()
        // Kept so a failed write can put back the undo window that was open before this attempt.
        val previous = _retconUndo.value
        // The Undo target is shown before the repository write completes. The failure branch below
        // restores the previous target.
        _retconUndo.value = RetconUndoTarget.Habit(id, displayLabel)
        viewModelScope.launch {
            try {
                repository.retconHabit(_currentDate.value, id, completedAt)
                // The 5-second auto-close starts only after the write succeeds. A failed write
                // never arms a timer. The window closes only if it still holds this habit.
                retconUndoJob = viewModelScope.launch { LaunchHabitRetconClear(this@DailyViewModel, id)(this) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "launchHabitRetcon(${id.value}) failed", cause)
                // Only unwind if this target is still the current one.
                _retconUndo.update { current ->
                    if ((current as? RetconUndoTarget.Habit)?.id == id) previous else current
                }
                _errorMessage.tryEmit("Could not retcon habit")
            }
        }
    }

    /**
     * Takes back the last committed retcon, if the undo window is still open: reads the
     * target, cancels the auto-close timer, clears the window, then dispatches the undo.
     */
    fun undoRetcon() {
        val target = _retconUndo.value ?: return
        // The timer is cancelled first so it cannot fire after the window is cleared. The window
        // is cleared before dispatch, so a second tap returns at the null check above.
        retconUndoJob?.cancel()
        _retconUndo.value = null
        // The undo targets the date viewed when Undo is tapped, not the date stored with the
        // retcon target.
        viewModelScope.launch { undoRetcon(target) }
    }

    /** Executes a pending block retcon and opens the undo window. */
    fun confirmBlockRetcon(time: LocalTime) {
        val pending = _pendingRetcon.value ?: return
        if (pending !is PendingRetcon.Block) {
            // A habit target reached the block receiver — clear the slot.
            logger.error(TAG, "confirmBlockRetcon called while pending is $pending — clearing slot", null)
            _pendingRetcon.value = null
            return
        }
        val blockId = pending.blockId
        // Same date-time comparison as confirmHabitRetcon; the slot stays bound on rejection.
        if (isFutureRetcon(time)) {
            // Rejected; the modal stays open for a re-pick.
            logger.warn(TAG, "Future retcon blocked: $blockId at $time on ${_currentDate.value}")
            _errorMessage.tryEmit(FUTURE_RETCON_ERROR)
            return
        }
        // Claim the slot first (see confirmHabitRetcon).
        val bound = _pendingRetcon.getAndUpdate { null }
        // Same claim as confirmHabitRetcon: if another confirm already took the slot, this call
        // does nothing.
        if (bound !is PendingRetcon.Block || bound.blockId != blockId) return
        retconUndoJob?.cancel()
        val previous = _retconUndo.value
        // Unlike the habit path, there is no fallback to the label captured at open; a block
        // missing from the cached plan shows a generic phrase.
        val displayLabel = resolveBlockLabel(blockId) ?: "this block"
        _retconUndo.value = RetconUndoTarget.Block(blockId, displayLabel)
        viewModelScope.launch {
            try {
                repository.retconBlock(_currentDate.value, blockId, time)
                retconUndoJob = viewModelScope.launch { ConfirmBlockRetconClear(this@DailyViewModel, blockId)(this) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "confirmBlockRetcon failed", cause)
                // Same supersede guard as the habit half.
                _retconUndo.update { current ->
                    if ((current as? RetconUndoTarget.Block)?.blockId == blockId) previous else current
                }
                _errorMessage.tryEmit("Could not retcon block")
            }
        }
    }

    // =========================================================================
    //  Detail panel: view-only toggle, no persistence
    // =========================================================================

    fun toggleDetail() {
        _showDetail.update { !it }
    }

    // =========================================================================
    //  Sync engine: failure visibility + retry/dismiss actions.
    // =========================================================================

    fun showFailedOps() {
        _failedOpsVisible.value = true
    }

    fun hideFailedOps() {
        _failedOpsVisible.value = false
    }

    /** Re-queues a single failed op for another attempt. */
    fun retryOp(opId: String) {
        mutate("retryFailedOperation", "Could not retry") {
            repository.retryFailedOperation(opId)
        }
    }

    // Guards retryStalled against duplicate taps while a retry is running.
    private var stalledRetryInFlight = false

    /** Retry for the Stalled status: retries the stalled op. */
    fun retryStalled() {
        // Acts only while the status is Stalled, and retries the op id read at tap time.
        val stalled = syncStatus.value as? SyncStatus.Stalled ?: return
        if (stalledRetryInFlight) {
            logger.warn(TAG, "retryStalled: already in flight — ignoring duplicate tap")
            return
        }
        // The latch is cleared in finally, so a failed retry doesn't block later taps.
        stalledRetryInFlight = true
        viewModelScope.launch {
            try {
                repository.retryFailedOperation(stalled.opId)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "retryStalled failed", cause)
                _errorMessage.tryEmit("Could not retry")
            } finally {
                stalledRetryInFlight = false
            }
        }
    }

    /** Drops a failed op. */
    fun dismissOp(opId: String) {
        mutate("dismissFailedOperation", "Could not dismiss") {
            repository.dismissFailedOperation(opId)
        }
    }

    /** Retries every failed op. */
    fun retryAll() {
        // Same action as retryFailed.
        retryFailed()
    }

    // =========================================================================
    //  Date navigation
    // =========================================================================

    /**
     * Navigates to any date — sets the viewed date, which re-subscribes [state] to that
     * date's plan.
     */
    fun navigateToDate(date: LocalDate) {
        // The quick-tap block id belongs to the old date's plan, so it is cleared with the
        // navigation.
        _currentDate.value = date
        _energyQuickTapBlockId.value = null
    }

    /**
     * Navigates back to the server "today"; the local clock is only the fallback before the
     * server `today` is known.
     */
    fun navigateToToday() {
        // The server today wins once known; before onDayRolled the local clock decides.
        _currentDate.value = _serverToday.value ?: clockToday()
        _energyQuickTapBlockId.value = null
    }

    // Runs block in viewModelScope. Any non-cancellation exception is logged under op and shown as
    // failureCopy. Each wrapper reads _currentDate.value inside block, when it runs.
    private fun mutate(
        op: String,
        failureCopy: String,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch { MutateRunner(block, this@DailyViewModel, op, failureCopy)(this) }
    }

    // Text-only overload; the four-argument form below also passes durationMin.
    fun commitHabit(
        blockId: BlockId,
        text: String? = null,
    ) = mutate("commitHabit", "Could not save change") { repository.commitHabit(_currentDate.value, blockId, text) }

    fun commitHabit(
        blockId: BlockId,
        text: String?,
        durationMin: Int?,
    ) = mutate("commitHabit", "Could not save change") { repository.commitHabit(_currentDate.value, blockId, text, durationMin) }

    fun uncommitHabit(blockId: BlockId) = mutate("uncommitHabit", "Could not save change") { repository.uncommitHabit(_currentDate.value, blockId) }

    fun tickHabit(blockId: BlockId) = mutate("tickHabit", "Could not save change") { repository.tickHabit(_currentDate.value, blockId) }

    fun completeHabitInline(blockId: BlockId) = mutate("completeHabitInline", "Could not save change") { repository.completeHabitInline(_currentDate.value, blockId) }

    /**
     * Completes a habit at a specific done time (see [DailyRitualRepository.retconHabit]).
     */
    fun retconHabit(
        blockId: BlockId,
        completedAt: LocalTime? = null,
    ) = mutate("retconHabit", "Could not retcon habit") { repository.retconHabit(_currentDate.value, blockId, completedAt) }

    /** Reverts a habit retcon. */
    fun undoRetconHabit(blockId: BlockId) = mutate("undoRetconHabit", "Could not undo retcon") { repository.undoRetconHabit(_currentDate.value, blockId) }

    /** Completes a block at a specific done time. */
    fun retconBlock(
        blockId: BlockId,
        completedAt: LocalTime,
    ) = mutate("retconBlock", "Could not retcon block") { repository.retconBlock(_currentDate.value, blockId, completedAt) }

    /** Reverts a block retcon. */
    fun undoRetconBlock(blockId: BlockId) = mutate("undoRetconBlock", "Could not undo retcon") { repository.undoRetconBlock(_currentDate.value, blockId) }

    // The next load is computed from the caller's currentLoad, not from the repository's stored
    // value.
    fun cycleBlockLoad(
        blockId: BlockId,
        currentLoad: String,
    ) = mutate("cycleBlockLoad", "Could not change load") { repository.cycleBlockLoad(_currentDate.value, blockId, nextLoad(currentLoad)) }

    fun completeBlock(blockId: BlockId) = mutate("completeBlock", "Could not save change") { repository.completeBlock(_currentDate.value, blockId) }

    fun editWaypoint(
        blockId: BlockId,
        text: String,
    ) = mutate("editWaypoint", "Could not save change") { repository.editWaypoint(_currentDate.value, blockId, text) }

    fun editBlock(
        blockId: BlockId,
        changes: BlockEditChanges,
    ) = mutate("editBlock", "Could not save change") { repository.editBlock(_currentDate.value, blockId, changes) }

    fun deleteWaypoint(blockId: BlockId) = mutate("deleteWaypoint", "Could not save change") { repository.deleteWaypoint(_currentDate.value, blockId) }

    fun addBlock(block: BlockDef) = mutate("addBlock", "Could not add block") { repository.addBlock(_currentDate.value, block) }

    fun addAppointment(block: BlockDef) = mutate("addAppointment", "Could not add appointment") { repository.addAppointment(_currentDate.value, block) }

    /**
     * "Reflow from now" — asks the repository to rebuild the viewed day's plan; a `false`
     * result is surfaced as an error.
     */
    fun reflowDay() {
        viewModelScope.launch {
            try {
                // A false result is surfaced with the same message as a thrown failure.
                val succeeded = repository.reflowDay(_currentDate.value)
                if (!succeeded) {
                    logger.warn(TAG, "reflowDay(${_currentDate.value}) returned false")
                    _errorMessage.tryEmit("Could not reflow today's plan")
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "reflowDay failed", cause)
                _errorMessage.tryEmit("Could not reflow today's plan")
            }
        }
    }

    /**
     * "→ tomorrow" — schedules this block on the next day's plan without leaving the viewed
     * date. The placement is decided by the domain `rescheduleTomorrow`; waypoints without a
     * block id or incomplete ones are refused.
     */
    fun rescheduleTomorrow(waypoint: Waypoint) {
        // The block is added on tomorrow's plan, then removed from the viewed day; the viewed
        // date does not change.
        when (val outcome = rescheduleTomorrowOutcome(waypoint, _currentDate.value)) {
            is RescheduleOutcome.Scheduled -> {
                viewModelScope.launch { RescheduleTomorrowAction(outcome, this@DailyViewModel, waypoint).run() }
            }

            // Refusals are only logged; no message reaches the user.
            RescheduleOutcome.MissingBlockId -> {
                logger.warn(TAG, "rescheduleTomorrow: no blockId for '${waypoint.label}' — refusing")
            }

            RescheduleOutcome.Incomplete -> {
                logger.warn(TAG, "rescheduleTomorrow: incomplete waypoint '${waypoint.label}' — refusing")
            }
        }
    }

    fun dropTaskDue(
        task: TaskDue,
        index: Int,
    ) {
        // Never drop a task that has a waypoint on the plan.
        val id = task.id
        // A task that still has a waypoint on the plan cannot be dropped. Id-less tasks pass this
        // check and are refused inside taskGesture.
        if (id != null && id in scheduledTaskIds.value) {
            logger.warn(TAG, "dropTaskDue ignored — '$id' is on the plan; remove it from the plan first")
            return
        }
        taskGesture("dropTaskDue", task, index, "\"${task.task}\" dropped") { id ->
            repository.dropTask(id)
        }
    }

    /**
     * Shared task-gesture dispatch: ignores tasks without a server id, otherwise runs [write]
     * and offers an undo that restores the task at [index].
     */
    private fun taskGesture(
        op: String,
        task: TaskDue,
        index: Int,
        message: String,
        write: suspend (String) -> Unit,
    ) {
        val id = task.id
        // Without a server id there is nothing to address, so the gesture is logged and ignored.
        if (id == null) {
            logger.warn(TAG, "$op ignored — task '${task.task}' has no server id (older server, DR-08)")
            return
        }
        viewModelScope.launch {
            try {
                write(id)
                // The undo offer goes out only after the write succeeds. Its action puts the task
                // back at the original index.
                _taskUndo.tryEmit(TaskUndoEvent(message, task, index) { restoreTaskDue(task, index) })
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "$op($id) failed", cause)
                _errorMessage.tryEmit("Could not save change")
            }
        }
    }

    internal fun restoreTaskDue(
        task: TaskDue,
        index: Int,
    ) = mutate("restoreTask", "Could not undo") { repository.restoreTask(task, index) }

    /**
     * Toggles a saved task on the viewed day's plan: removes its blocks when it is already
     * scheduled, otherwise adds a new block for it. Tasks without a server id get a diagnosis
     * message; already-done tasks are left untouched.
     */
    fun scheduleTaskDue(task: TaskDue) {
        // Order matters. Id-less tasks are diagnosed first. A done task is refused before the
        // scheduled check, so tapping a done task never removes its block.
        val id = task.id
        if (id == null) {
            logger.warn(TAG, "scheduleTaskDue: '${task.task}' has no server id (older server, DR-08) — diagnosing")
            _errorMessage.tryEmit(idLessDiagnosisMessage(task.task))
            return
        }
        // A done task's tap must not mutate the plan.
        if (id in completedTaskIds.value) {
            logger.warn(TAG, "scheduleTaskDue: '$id' is already done (R2d) — no mutation")
            _errorMessage.tryEmit(ALREADY_DONE_MESSAGE)
            return
        }
        // The latch is released by each branch once its write resolves.
        if (!inFlightTaskRefs.add(id)) {
            logger.warn(TAG, "scheduleTaskDue: '$id' already in flight — ignoring duplicate tap")
            return
        }
        if (id in scheduledTaskIds.value) {
            removeTaskFromPlan(task, id)
        } else {
            scheduleNewBlock(task, id)
        }
    }

    /** Add branch of [scheduleTaskDue]: creates the plan block, then clears the latch. */
    private fun scheduleNewBlock(
        task: TaskDue,
        id: String,
    ) {
        // Before the plan is cached, the load default is computed from an empty waypoint list.
        val prep = state.value.cachedOrNull()
        val waypoints = prep?.waypoints ?: emptyList()
        // taskRef ties the block to the task, so once the plan reloads the id shows up in
        // scheduledTaskIds and the next tap takes the remove branch.
        val block =
            BlockDef(
                label = task.task,
                load = defaultLoadFrom(waypoints),
                durationMin = SCHEDULE_DEFAULT_DURATION_MIN,
                blockType = "timebox",
                taskRef = id,
            )
        viewModelScope.launch {
            try {
                repository.addBlock(_currentDate.value, block)
                // Posted only after addBlock returns without throwing.
                _errorMessage.tryEmit(TASK_SCHEDULED_MESSAGE)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "scheduleTaskDue failed", cause)
                _errorMessage.tryEmit("Could not add block")
            } finally {
                inFlightTaskRefs.remove(id)
            }
        }
    }

    /** Remove branch of [scheduleTaskDue]: deletes the task's open blocks and offers an undo. */
    private fun removeTaskFromPlan(
        task: TaskDue,
        id: String,
    ) {
        viewModelScope.launch {
            try {
                // The date is read once, so deletes and any later undo hit the same day even if
                // the user navigates meanwhile.
                val date = _currentDate.value
                // Capture the matching open waypoints before deleting, so undo can restore them.
                val matching =
                    state.value.cachedOrNull()
                        ?.waypoints
                        ?.filter { it.taskRef == id && it.completed != true }
                        .orEmpty()
                for (wp in matching) {
                    // A waypoint without a block id cannot be deleted and is skipped, but it still
                    // counts in matching.
                    val blockId = wp.blockId ?: continue
                    repository.deleteWaypoint(date, blockId)
                }
                // Undo restores every removed waypoint that can be rebuilt into a block.
                val restorable = matching.mapNotNull(::restoredBlockDef)
                val restoredCount = restorable.size
                val droppedCount = matching.size - restoredCount
                // Undo is offered only when at least one block can be rebuilt; otherwise the event
                // carries no action.
                val undoAction: (() -> Unit)? =
                    if (restoredCount > 0) {
                        {
                            viewModelScope.launch {
                                RemoveTaskUndoRestore(restorable, droppedCount, this@DailyViewModel, matching, id, date)(this)
                            }
                        }
                    } else {
                        null
                    }
                // -1 marks this as a plan-removal undo, not a list-position restore.
                _taskUndo.tryEmit(TaskUndoEvent(REMOVED_FROM_PLAN_MESSAGE, task, -1, undoAction))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "removeTaskFromPlan($id) failed", cause)
                _errorMessage.tryEmit("Could not save change")
            } finally {
                inFlightTaskRefs.remove(id)
            }
        }
    }

    /**
     * User-initiated sweep. The compareAndSet checks and sets the in-flight latch in one
     * operation, so only one sweep runs at a time.
     */
    fun manualSweep() {
        // compareAndSet tests and sets the shared latch atomically, so a manual and an ambient
        // sweep never overlap.
        if (!_sweepInFlight.compareAndSet(false, true)) {
            logger.warn(TAG, "manualSweep ignored — a sweep is already in flight")
            return
        }
        runSweep(loud = true)
    }

    /** Background sweep; silent unless something changed. */
    fun ambientSweep() {
        if (!_sweepInFlight.compareAndSet(false, true)) {
            logger.warn(TAG, "ambientSweep skipped — a sweep is already in flight")
            return
        }
        runSweep(loud = false)
    }

    private fun runSweep(loud: Boolean) {
        viewModelScope.launch {
            try {
                when (val result = repository.sweepTasks()) {
                    is SweepResult.Success -> {
                        val s = result.outcome
                        // A manual sweep always reports, even "Swept: 0 captured, 0 ids". An
                        // ambient sweep stays quiet only when both counts are zero.
                        val nothingHappened = s.swept == 0 && s.idsAssigned == 0
                        if (nothingHappened && !loud) {
                            logger.info(TAG, "ambientSweep: zero-result, refreshing silently")
                        } else {
                            _errorMessage.tryEmit("Swept: ${s.swept} captured, ${s.idsAssigned} ids")
                        }
                        // Refresh so the captured blocks appear without a navigation; a failure
                        // here is only logged.
                        try {
                            // Only a successful sweep triggers a refresh; Busy and Unreachable
                            // leave the plan as it is.
                            repository.refresh(_currentDate.value)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Exception) {
                            logger.error(TAG, "post-sweep refresh failed for ${_currentDate.value}", cause)
                        }
                    }
                    // Ambient sweeps only log; the user sees a message only for a manual sweep.
                    SweepResult.Busy -> {
                        logger.warn(TAG, "sweepTasks: vault busy (503)")
                        if (loud) {
                            _errorMessage.tryEmit(SWEEP_LOCK_MESSAGE)
                        }
                    }
                    SweepResult.Unreachable -> {
                        logger.warn(TAG, "sweepTasks: unreachable")
                        if (loud) {
                            _errorMessage.tryEmit(SWEEP_OFFLINE_MESSAGE)
                        }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Defensive: sweepTasks is expected to classify its failures instead of throwing.
                logger.error(TAG, "sweepTasks failed unexpectedly (defensive — contract says it never throws)", cause)
                if (loud) {
                    _errorMessage.tryEmit(SWEEP_OFFLINE_MESSAGE)
                }
            } finally {
                // Released on every path, including failures, so the next sweep is not locked out.
                _sweepInFlight.value = false
            }
        }
    }

    fun saveToTasks(
        title: String,
        due: LocalDate,
        notes: List<String>?,
    ) = mutate("saveToTasks", "Could not save to tasks") {
        repository.addTask(title, due, notes)
        // The confirmation shows only after addTask returns; a failure shows the failure copy
        // instead.
        _errorMessage.tryEmit(SAVED_TO_TASKS_MESSAGE)
    }

    /** Reverts a block completion; on failure refreshes the viewed day and reports the error. */
    fun undoCompleteBlock(blockId: BlockId) {
        viewModelScope.launch {
            try {
                repository.undoCompleteBlock(_currentDate.value, blockId)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "undoCompleteBlock failed", cause)
                try {
                    // On failure the viewed day is reloaded so the screen matches the repository.
                    // A failed reload is only logged and does not suppress the message below.
                    repository.refresh(_currentDate.value)
                } catch (refreshCause: CancellationException) {
                    throw refreshCause
                } catch (refreshCause: Exception) {
                    logger.error(TAG, "undoCompleteBlock refresh-on-error failed", refreshCause)
                }
                _errorMessage.tryEmit("Couldn't undo this block")
            }
        }
    }

    /** Updates the viewed day's intention. */
    fun editIntention(text: String) = mutate("editIntention", "Could not save change") { repository.editIntention(_currentDate.value, text) }

    /** Switches the viewed day's mode. */
    fun switchMode(mode: DayMode) = mutate("switchMode", "Could not save change") { repository.switchMode(_currentDate.value, mode) }

    fun submitRitual(submission: RitualSubmission) {
        // Set before launch and cleared in finally, so isSubmitting covers the whole write,
        // including failure.
        _submitInFlight.value = true
        viewModelScope.launch {
            try {
                repository.submitRitual(_currentDate.value, submission)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "submitRitual failed", cause)
                _errorMessage.tryEmit("Could not save change")
            } finally {
                _submitInFlight.value = false
            }
        }
    }

    fun resetRitual() =
        mutate("resetRitual", "Could not save change") {
            repository.resetRitual(_currentDate.value)
        }

    // =========================================================================
    //  Reload
    // =========================================================================

    /**
     * Re-subscribes [state] and force-refreshes the viewed date's plan through the repository;
     * a failure is logged and surfaced.
     */
    fun refresh() {
        // combine re-emits the same date, so flatMapLatest drops the current observePlan
        // subscription and opens a fresh one. The buffer of one lets tryEmit return without
        // suspending. With no collector of state the signal is dropped, because the flow has no
        // replay.
        retrySignal.tryEmit(Unit)
        viewModelScope.launch {
            try {
                repository.refresh(_currentDate.value)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.error(TAG, "Could not refresh daily ritual for ${_currentDate.value}", cause)
                _errorMessage.tryEmit("Could not refresh")
            }
        }
    }

    fun retryFailed() = mutate("retryFailed", "Could not retry") { repository.retryFailed() }

}
