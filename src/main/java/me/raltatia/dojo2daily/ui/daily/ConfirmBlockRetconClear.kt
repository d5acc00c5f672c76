package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

import me.raltatia.dojo2daily.domain.label.BlockId

/**
 * The 5 s auto-clear coroutine body for a [RetconUndoTarget.Block]
 * tombstone. The CAS guards the conflict case: only clears the
 * [DailyViewModel._retconUndo] slot if the Block target for THIS
 * blockId is still active (not freshly replaced by another retcon).
 */
internal class ConfirmBlockRetconClear(private val viewModel: DailyViewModel, private val blockId: BlockId) {
  suspend operator fun invoke(scope: CoroutineScope) {
    delay(5000L)
    // update retries the lambda if the slot changed concurrently, so the check and the clear act
    // as one step.
    viewModel._retconUndo.update { cur ->
      if (cur is RetconUndoTarget.Block &&
        cur.blockId == blockId
      ) {
        null
      } else {
        // Any other target, such as a Habit or another block's tombstone, is kept.
        cur
      }
    }
  }
}
