package me.raltatia.dojo2core.kernel.sync

/**
 * Expected outcomes of [ConflictResource.save].
 */
sealed interface SaveOutcome {
    /**
     * Use newEtag for the next save, since the etag just sent is no longer current.
     */
    data class Success(val newEtag: ETag) : SaveOutcome

    /** The etag we sent wasn't the current etag. */
    data object Conflict : SaveOutcome

    /** The server required a precondition that the request did not satisfy. */
    data object PreconditionRequired : SaveOutcome

    /** Server-side failure with its HTTP code. */
    data class ServerError(val httpCode: Int, val message: String) : SaveOutcome

    /** Transport-level failure before we received a response. */
    data class NetworkError(val message: String) : SaveOutcome
}
