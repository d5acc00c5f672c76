package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.flow.FlowCollector
import me.raltatia.dojo2daily.domain.model.SyncFailure

/**
 * The per-emission collector for `observeSyncFailures`.
 * Surfaces a failure's [SyncFailure.userMessage] only when the
 * repository flagged it [SyncFailure.surfaceToUser]. Holds a reference
 * to the [DailyViewModel] for the `_errorMessage` emission.
 */
internal class SyncFailureCollector(private val viewModel: DailyViewModel) : FlowCollector<SyncFailure> {
  override suspend fun emit(value: SyncFailure) {
    // Failures not flagged for the user are dropped here, not logged.
    if (value.surfaceToUser) {
      // tryEmit does not suspend, and its result is ignored, so a message it can't take is lost.
      viewModel._errorMessage.tryEmit(value.userMessage)
    }
  }
}
