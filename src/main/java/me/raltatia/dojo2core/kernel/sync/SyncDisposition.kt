package me.raltatia.dojo2core.kernel.sync

/**
 * Classification of a sync operation attempt.
 *
 *  - [Success] — the remote accepted the operation, with an optional result.
 *  - [IdempotentSuccess] — the remote already has the desired state.
 *  - [Retryable] — the attempt may be retried later.
 *  - [PermanentFailure] — the remote rejected the operation; carries the HTTP code, a
 *    user-facing message and whether it should be shown to the user.
 */
sealed interface SyncDisposition<out Op, out R> {
    data class Success<out R>(val result: R? = null) : SyncDisposition<Nothing, R>

    /**
     * Typed on Nothing, so this one object fits every SyncDisposition<Op, R>.
     */
    data object IdempotentSuccess : SyncDisposition<Nothing, Nothing>

    data object Retryable : SyncDisposition<Nothing, Nothing>

    /**
     * httpCode is nullable, so a permanent failure need not come from an HTTP status.
     */
    data class PermanentFailure<out Op>(
        val operation: Op,
        val httpCode: Int?,
        val userMessage: String,
        val surfaceToUser: Boolean,
    ) : SyncDisposition<Op, Nothing>
}
