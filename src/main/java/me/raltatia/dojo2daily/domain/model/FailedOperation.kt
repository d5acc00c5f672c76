package me.raltatia.dojo2daily.domain.model

/**
 * A sync operation that failed, kept so it can be shown to the user.
 *
 * [message] is the originating error message, or [UNEXPLAINED_MESSAGE] if none
 * was available.
 */
data class FailedOperation(
    val opId: String,
    val opType: String,
    val date: String,
    val label: String,
    val message: String,
    val createdAt: Long,
    val resolvable: Boolean,
    val retries: Int = 0
) {
    /**
     * The fallback is a single shared constant, so an unexplained failure can be recognised by
     * comparing message against it.
     */
    companion object {
        /** Generic fallback message used when the originating error's message is unavailable. */
        const val UNEXPLAINED_MESSAGE = "This change couldn't be synced (no reason was recorded)."
    }
}
