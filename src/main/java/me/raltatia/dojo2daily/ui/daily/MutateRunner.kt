package me.raltatia.dojo2daily.ui.daily

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [block] and logs + surfaces [failureCopy] on any [Exception].
 * Cancellation is rethrown so structured concurrency stays honoured.
 * Holds the viewModel reference for the `_errorMessage` emit + `logger`
 * access.
 */
internal class MutateRunner(private val block: suspend () -> Unit, private val viewModel: DailyViewModel, private val op: String, private val failureCopy: String) {
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      block()
    } catch (ce: CancellationException) {
      // Caught before Exception because CancellationException is itself an Exception. Otherwise
      // cancellation would be logged and shown as a failure.
      throw ce
    } catch (e: Exception) {
      viewModel.logger.error("DailyViewModel", "$op failed", e)
      viewModel._errorMessage.tryEmit(failureCopy)
    }
  }
}
