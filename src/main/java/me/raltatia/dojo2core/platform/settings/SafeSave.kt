package me.raltatia.dojo2core.platform.settings

import java.util.concurrent.CancellationException

import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * Runs [block] treating a thrown exception as the save failing. A [CancellationException] is
 * RE-THROWN, never swallowed, so structured cancellation propagates unchanged instead of being
 * reported as a save failure. Logs the error at [DojoLogger.error] and returns [Result.failure] on
 * any other thrown exception; returns [Result.success] on a clean run.
 *
 * @param logger the logger to report a save failure to.
 * @param tag the log tag used for the error.
 * @param errorMessage the message logged (with the throwable) when [block] throws.
 * @param block the save to run.
 * @return [Result.success] with [block]'s value or [Result.failure] with the throwable.
 */
public inline fun <T> safeSave(
    logger: DojoLogger,
    tag: String,
    errorMessage: String,
    block: () -> T,
): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // This catch must stay ahead of the Exception catch. CancellationException is itself an
        // Exception and would otherwise be logged and wrapped as a save failure.
        throw e
    } catch (e: Exception) {
        // Only Exception is caught, so an Error thrown by block propagates unlogged.
        logger.error(tag, errorMessage, e)
        Result.failure(e)
    }
