package me.raltatia.dojo2daily.ui.daily

import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.Waypoint

/**
 * Performs the "Undo" leg for [DailyViewModel.removeTaskFromPlan]:
 * re-adds [restorable] as definitions on [date]. When some of the
 * [matching] tasks couldn't be restored ([lost] > 0), the user is told
 * how many came back. Any restore failure is logged + surfaced via
 * [DailyViewModel._errorMessage] as "Could not undo"; the remaining
 * blocks are then not attempted.
 */
internal class RemoveTaskUndoRestore(private val restorable: List<BlockDef>, private val lost: Int, private val viewModel: DailyViewModel, private val matching: List<Waypoint>, private val id: String, private val date: LocalDate) {
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      for (panel in restorable) {
        // Blocks are added one at a time. A throw partway keeps the earlier ones and skips the
        // rest.
        viewModel.repository.addBlock(date, panel)
      }
      if (lost > 0) {
        // Only reached if every add succeeded. For example, with 5 matching, 3 restorable and lost
        // = 2, it shows "Restored 3 of 5 — 2 couldn't be restored".
        viewModel._errorMessage.tryEmit("Restored ${restorable.size} of ${matching.size} — $lost couldn't be restored")
      }
    } catch (ce: CancellationException) {
      throw ce
    } catch (e: Exception) {
      viewModel.logger.error("DailyViewModel", "removeTaskFromPlan($id) undo failed", e)
      viewModel._errorMessage.tryEmit("Could not undo")
    }
  }
}
