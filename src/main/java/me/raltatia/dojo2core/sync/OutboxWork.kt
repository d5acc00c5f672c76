package me.raltatia.dojo2core.sync

import androidx.work.ListenableWorker
import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * Shared skeleton of a worker's `doWork()` that drains an [Outbox] through a configured server
 * client — the settings/API-construction guard, one drain run, and the result decision live
 * here, once.
 *
 * **Result:** no configured server ends in success, an invalid server URL in failure, and a
 * drain that did not get every entry through in `Result.retry()`.
 *
 * @param tag short tag naming the caller; the run logs under it.
 * @param logger the core's [DojoLogger].
 * @param readBaseUrl reads the configured server base URL; null or blank means none is configured.
 * @param buildApi builds the client for one server base URL; throws [IllegalArgumentException]
 *        for an invalid URL.
 * @param drain one drain run against the freshly built [Api]; the returned flag is whether the
 *        outbox was fully drained.
 */
suspend fun <Api> runOutboxDrainWork(
    tag: String,
    logger: DojoLogger = DojoLogger.default,
    readBaseUrl: suspend () -> String?,
    buildApi: (baseUrl: String) -> Api,
    drain: suspend (api: Api) -> Boolean,
): ListenableWorker.Result {
    val baseUrl = readBaseUrl()
    // This counts as success, not retry: nothing can be drained without a server, and the entries
    // stay on disk for a later enqueue.
    if (baseUrl.isNullOrBlank()) {
        logger.debug(tag, "Outbox drain skipped: no server configured")
        return ListenableWorker.Result.success()
    }
    val api = try {
        buildApi(baseUrl)
    } catch (e: IllegalArgumentException) {
        // The URL passed the blank-check but buildApi rejected it; fail the run instead of retrying.
        logger.error(tag, "Outbox drain aborted: invalid server URL", e)
        // failure() ends the run without a WorkManager retry. The same URL would be rejected
        // again.
        return ListenableWorker.Result.failure()
    }
    val fullyDrained = drain(api)
    logger.info(tag, "Outbox drain finished (fullyDrained=$fullyDrained)")
    // retry() makes WorkManager rerun the request after its backoff delay; the undrained entries
    // are still in the outbox.
    return if (fullyDrained) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
}
