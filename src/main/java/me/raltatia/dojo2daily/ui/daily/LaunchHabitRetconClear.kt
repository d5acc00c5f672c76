package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

import me.raltatia.dojo2daily.domain.label.BlockId

/**
 * The 5 s auto-clear coroutine body for a
 * [RetconUndoTarget.Habit] tombstone. CAS-guarded so a freshly
 * replaced retcon isn't over-cleared by the stale timer.
 */
internal class LaunchHabitRetconClear(private val viewModel: DailyViewModel, private val id: BlockId) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // delay is cancellable. If the job is cancelled before 5 s, the slot is left as it is.
    delay(5000L)
    viewModel._retconUndo.update { cur ->
      if (cur is RetconUndoTarget.Habit &&
        cur.id == id
      ) {
        null
      } else {
        // Block targets and other habits' tombstones stay untouched.
        cur
      }
    }
  }
}
