package me.raltatia.dojo2core.sync

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.UploadOutcome
import me.raltatia.dojo2core.kernel.sync.Uploader
import java.io.IOException

/**
 * Drains one [Outbox] through one [Uploader]: push every buffered entry, oldest first, delete it
 * once the server accepts it, and report whether every entry went through so the caller's
 * schedule can retry or stand down.
 *
 * Unaware of the producer's meta type: the payload bytes are handed to the [Uploader] as they are.
 */
class OutboxDrainer<M : OutboxMeta>(
    private val outbox: Outbox<M>,
    private val uploader: Uploader<ByteArray>,
    private val logger: DojoLogger = DojoLogger.default,
) {
    /**
     * Pushes all buffered entries, oldest first. Returns true only when every entry was uploaded
     * and deleted; false when any entry was unreadable, hit a network error or was rejected by the
     * server — those entries stay in the outbox for the next run.
     */
    suspend fun drain(): Boolean {
        // Starts true, so an empty outbox reports fully drained.
        var fullyDrained = true
        for (entry in outbox.listEntries()) {
            // Only IOException is caught here; any other exception from reading ends the whole
            // drain.
            val bytes = try {
                entry.payloadFile.readBytes()
            } catch (e: IOException) {
                // Unreadable payload — leave it in the outbox for the next run.
                logger.error(TAG, "Outbox entry ${entry.meta.id} unreadable \u2014 leaving for retry", e)
                fullyDrained = false
                continue
            }
            when (val outcome = uploader.upload(bytes)) {
                is UploadOutcome.Success -> {
                    // An entry is deleted only on Success, so anything not accepted is offered
                    // again on the next run.
                    outbox.delete(entry.meta.id)
                    logger.info(TAG, "Outbox entry ${entry.meta.id} drained -> queue ${outcome.queueId}")
                }

                is UploadOutcome.NetworkError -> {
                    logger.warn(TAG, "Outbox entry ${entry.meta.id} still unreachable: ${outcome.message}")
                    // The loop continues: each remaining entry still gets its own upload attempt
                    // in this run.
                    fullyDrained = false
                }

                is UploadOutcome.ServerError -> {
                    // The rejected entry is kept, but the rest of the queue is still drained.
                    logger.error(TAG, "Outbox entry ${entry.meta.id} rejected by server: ${outcome.message}", null)
                    fullyDrained = false
                }
            }
        }
        return fullyDrained
    }

    companion object {
        private const val TAG = "OutboxDrainer"
    }
}
