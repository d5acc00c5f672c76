package me.raltatia.dojo2core.kernel.sync

/**
 * Expected outcomes of [Uploader.upload].
 */
sealed interface UploadOutcome {
    /**
     * Unlike SaveOutcome, no etag or HTTP code is carried, only the queueId.
     */
    data class Success(val queueId: String) : UploadOutcome

    /** Failure reported by the server. */
    data class ServerError(val message: String) : UploadOutcome

    /** Transport-level failure before the server responded. */
    data class NetworkError(val message: String) : UploadOutcome
}
