package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.SyncFailure

/**
 * The "don't die on a flow-upstream throw" branch of
 * `observeSyncFailures`. A non-cancellation exception thrown upstream
 * is logged and swallowed; cancellation is rethrown. Holds a
 * reference to the [DailyViewModel] for the log call.
 */
internal class SyncFailureCatch(private val viewModel: DailyViewModel) {
  /**
   * Runs once the upstream has thrown. Nothing is emitted to the collector, so the stream just
   * ends.
   */
  suspend operator fun invoke(collector: FlowCollector<SyncFailure>, e: Throwable) {
    // Rethrown so the owning scope can still cancel.
    if (e is CancellationException) throw e
    viewModel.logger.error("DailyViewModel", "observeSyncFailures stream failed", e)
  }
}
