package me.raltatia.dojo2daily.domain.repository

import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.SweepResult
import me.raltatia.dojo2daily.domain.model.SyncFailure
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.model.TaskDue

/**
 * Message for the defaults of the four habit-catalog and reflow ops (addHabitDefinition,
 * getHabitDefinitions, editHabitDefinition, reflowDay). Because its text differs from the task
 * one, the exception message shows which group an unimplemented call belongs to.
 * getHabitDefinitions declares IOException, but its default throws UnsupportedOperationException
 * with this text instead.
 */
private const val RITUAL_OP_UNSUPPORTED =
    "Round-4 ritual op — not supported by this implementation"

/**
 * Message for every task-op default. retryFailedOperation and dismissFailedOperation use it too,
 * so an exception carrying this text may come from the failed-operation ledger rather than a task
 * op. dropTask and restoreTask also use it, although they sit outside the task-op region.
 */
private const val TASK_OP_UNSUPPORTED =
    "Round-2 task op — not supported by this implementation"

/**
 * The SINGLE seam through which all ritual data flows.
 *
 * ViewModels depend on this interface. Optional ops default to throwing
 * [UnsupportedOperationException], so an implementation that does not
 * override them fails loudly instead of silently doing nothing.
 */
interface DailyRitualRepository : AutoCloseable {
    /**
     * Abstract, so every implementation must supply it, unlike the optional ops that throw by
     * default. It takes no date, so the implementation decides which day it follows.
     */
    fun observeToday(): Flow<DailyRitualState>

    // region Round 2 — task ops

    /** Capture a task. Default throws. */
    suspend fun addTask(title: String): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    /**
     * Capture a task with a due date and notes. The default ignores [due] and
     * [notes] and delegates to the title-only [addTask].
     */
    suspend fun addTask(
        title: String,
        due: LocalDate?,
        notes: List<String>?,
    ): Unit = addTask(title)

    /** Sweep the task list. The default reports [SweepResult.Unreachable] instead of throwing. */
    suspend fun sweepTasks(): SweepResult = SweepResult.Unreachable

    /** Apply a batch of triage changes. Default throws. */
    suspend fun triageTasks(changes: List<TaskTriageChange>): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    /** Mark a task done. Default throws. */
    suspend fun completeTask(id: String): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    /** Submit the weekly review. Default throws. */
    suspend fun submitWeekly(wins: List<String>, friction: List<String>, theme: String): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    // endregion

    /** Drop a task. Default throws. */
    suspend fun dropTask(id: String): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    /** Put a dropped task back at [atIndex]. Default throws. */
    suspend fun restoreTask(task: TaskDue, atIndex: Int): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    /** Flow of a single day's state. */
    fun observeDaily(date: LocalDate): Flow<DailyRitualState>

    /** Write the user's intention for the day. */
    suspend fun editIntention(date: LocalDate, text: String)

    /** Submit the day's ritual. */
    suspend fun submitRitual(date: LocalDate, submission: RitualSubmission)

    /** Switch the day's mode. */
    suspend fun switchMode(date: LocalDate, mode: DayMode)

    /** Complete a block. */
    suspend fun completeBlock(date: LocalDate, blockId: BlockId)

    /** Undo a [completeBlock]. */
    suspend fun undoCompleteBlock(date: LocalDate, blockId: BlockId)

    /** Record the real time ([completedAt]) a block was done. */
    suspend fun retconBlock(date: LocalDate, blockId: BlockId, completedAt: LocalTime)

    /** Walk back a [retconBlock]. */
    suspend fun undoRetconBlock(date: LocalDate, blockId: BlockId)

    /** Commit a habit to the day. */
    suspend fun commitHabit(date: LocalDate, blockId: BlockId, text: String? = null)

    /** Commit a habit with a duration; the default ignores [durationMin]. */
    suspend fun commitHabit(date: LocalDate, blockId: BlockId, text: String?, durationMin: Int?): Unit =
        commitHabit(date, blockId, text)

    /** Put a committed habit away again. */
    suspend fun uncommitHabit(date: LocalDate, blockId: BlockId)

    /** Ledger of operations that failed; empty by default. */
    fun observeFailedOperations(): Flow<List<FailedOperation>> = flowOf(emptyList())

    /** Re-attempt one entry of the [observeFailedOperations] ledger. Default throws. */
    suspend fun retryFailedOperation(opId: String): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    /** Acknowledge (drop) one entry of the [observeFailedOperations] ledger. Default throws. */
    suspend fun dismissFailedOperation(opId: String): Unit =
        throw UnsupportedOperationException(TASK_OP_UNSUPPORTED)

    /** Count one tick on a habit. */
    suspend fun tickHabit(date: LocalDate, blockId: BlockId)

    /** Correct a habit's completion time to [completedAt]. */
    suspend fun retconHabit(date: LocalDate, blockId: BlockId, completedAt: LocalTime? = null)

    /** Undo a [retconHabit]. */
    suspend fun undoRetconHabit(date: LocalDate, blockId: BlockId)

    /** Check off a habit inline. */
    suspend fun completeHabitInline(date: LocalDate, blockId: BlockId)

    /** Add a habit definition to the catalog. Default throws. */
    suspend fun addHabitDefinition(
        name: String,
        freq: String,
        durationHint: Int? = null,
        load: String? = null,
        affinity: String? = null,
    ): Unit = throw UnsupportedOperationException(RITUAL_OP_UNSUPPORTED)

    /** Read the habit catalog. Default throws. */
    @Throws(IOException::class)
    suspend fun getHabitDefinitions(): List<HabitDefinition> =
        throw UnsupportedOperationException(RITUAL_OP_UNSUPPORTED)

    /** Edit an existing habit definition by its name. Default throws. */
    suspend fun editHabitDefinition(name: String, changes: HabitDefChanges): Unit =
        throw UnsupportedOperationException(RITUAL_OP_UNSUPPORTED)

    /** Reflow [date]; returns whether it could run. Default throws. */
    suspend fun reflowDay(date: LocalDate): Boolean =
        throw UnsupportedOperationException(RITUAL_OP_UNSUPPORTED)

    /** Patch a block with [changes]. */
    suspend fun editBlock(date: LocalDate, blockId: BlockId, changes: BlockEditChanges)

    /** Set a block's load. */
    suspend fun cycleBlockLoad(date: LocalDate, blockId: BlockId, load: String)

    /** Edit a waypoint's label. */
    suspend fun editWaypoint(date: LocalDate, blockId: BlockId, text: String)

    /** Delete a waypoint. */
    suspend fun deleteWaypoint(date: LocalDate, blockId: BlockId)

    /**
     * Abstract with no default: every implementation must override it, so a missing override is a
     * compile error rather than a runtime UnsupportedOperationException.
     */
    suspend fun addBlock(date: LocalDate, block: BlockDef)

    /**
     * Takes the same BlockDef as addBlock, and the interface leaves any difference between the two
     * to the implementation. Like addBlock, it is abstract and has to be overridden.
     */
    suspend fun addAppointment(date: LocalDate, block: BlockDef)

    /** Wipe the day's ritual. */
    suspend fun resetRitual(date: LocalDate)

    /** Live sync status. */
    fun observeSyncStatus(): Flow<SyncStatus>

    /** Sync failures to surface with a retry action. */
    fun observeSyncFailures(): Flow<SyncFailure>

    /** Re-attempt the writes that failed. */
    suspend fun retryFailed()

    /**
     * Abstract and scoped to a single date. Every implementation must provide it, since there is
     * no default to fall back on.
     */
    suspend fun refresh(date: LocalDate)
}
