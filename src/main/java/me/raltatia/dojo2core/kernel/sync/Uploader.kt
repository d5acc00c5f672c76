package me.raltatia.dojo2core.kernel.sync

/**
 * Uploads a payload to the backend and reports the result as an [UploadOutcome].
 */
interface Uploader<P> {
    /**
     * Failures come back as UploadOutcome values for callers to branch on.
     */
    suspend fun upload(payload: P): UploadOutcome
}
