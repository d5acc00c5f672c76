package me.raltatia.dojo2daily.data.sync

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.net.parseErrorDetail
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.domain.model.OperationType

/**
 * The result of replaying one queued operation against the web API: a success,
 * an already-applied (idempotent) success, a permanent client failure, or a
 * transient failure to retry later.
 */
sealed class SyncOutcome {

    /**
     * The server already reflects this operation — e.g. a waypoint was already
     * deleted (404 on `DELETE_WAYPOINT`). Safe to drop, since the desired end
     * state already holds server-side.
     */
    data object IdempotentSuccess : SyncOutcome()

    /**
     * A client error (4xx) that replaying will not fix.
     *
     * @param operation the queue entry that failed.
     * @param httpCode  the HTTP status, or null when classified without a response.
     * @param userMessage plain-language explanation to show the user.
     * @param surfaceToUser whether to surface [userMessage] to the user.
     */
    data class PermanentFailure(
        val operation: OperationType,
        val httpCode: Int?,
        val userMessage: String,
        val surfaceToUser: Boolean,
    ) : SyncOutcome()

    /** A transient server failure (5xx) — stop and retry later. */
    data object Retryable : SyncOutcome()

    /**
     * The operation replayed; [rebuild] carries the waypoint list the server
     * returned, or null when there is none.
     */
    data class Success(val rebuild: WaypointsRebuildResponse? = null) : SyncOutcome()

    /**
     * Branch order in fromHttpResponse decides overlaps. These sets are checked before
     * IDEMPOTENT_ON_REDELIVERY, so a status they already claim for an operation never reaches the
     * signature table.
     */
    companion object {
        /**
         * Operations whose 409 is classified by its detail: an "already exists"
         * conflict means the write already landed (see [classifyConflict]).
         */
        private val IDEMPOTENT_ON_CONFLICT = setOf(
            OperationType.ADD_BLOCK,
        )

        /**
         * Operations whose 409 is treated as success regardless of the conflict detail.
         */
        private val IDEMPOTENT_ON_ANY_CONFLICT = setOf(
            OperationType.SUBMIT_WEEKLY,
        )

        /**
         * Operations whose desired end state is satisfied when the resource is already
         * gone server-side (404 Not Found): deleting an already-deleted waypoint produces
         * the desired outcome.
         */
        private val IDEMPOTENT_ON_MISSING = setOf(
            OperationType.DELETE_WAYPOINT,
        )

        /**
         * Per-op `(statusCode, detailSubstring)` signatures a replayed mutation returns
         * when it has already landed on the server. A match maps to
         * [SyncOutcome.IdempotentSuccess]; the detail substring is matched case-insensitively.
         */
        private val IDEMPOTENT_ON_REDELIVERY: Map<OperationType, List<Pair<Int, String>>> = mapOf(
            OperationType.SUBMIT_RITUAL to listOf(
                409 to "already exists",
            ),
            OperationType.RETCON to listOf(
                422 to "already ticked",
            ),
            OperationType.UNDO_RETCON to listOf(
                404 to "Retconned habit not found",
            ),
            OperationType.UNDO_RETCON_BLOCK to listOf(
                409 to "not retconned",
            ),
            OperationType.RESET_RITUAL to listOf(
                404 to "Nothing to reset",
            ),
            OperationType.EDIT_TASK to listOf(
                404 to "Task",
            ),
        )

        /**
         * Derive a [SyncOutcome] from the HTTP status [code] and error body [detail] of
         * a replayed [operation].
         *
         *  - 5xx is [Retryable].
         *  - A 409 or 404 that already reflects the desired state, or a known redelivery
         *    signature, is [IdempotentSuccess].
         *  - Anything else is a [PermanentFailure] with a plain-language message
         *    naming the specific operation.
         */
        fun fromHttpResponse(
            operation: OperationType,
            code: Int,
            detail: String?,
            payloadJson: String,
            date: String,
            logger: DojoLogger = DojoLogger.default,
        ): SyncOutcome = when {
            // A transient server error → recover later.
            code >= 500 -> Retryable
            // An already-reflected conflict is fine to drop.
            code == 409 && operation in IDEMPOTENT_ON_ANY_CONFLICT -> IdempotentSuccess
            // The conflict detail decides whether the write already landed.
            code == 409 && operation in IDEMPOTENT_ON_CONFLICT ->
                classifyConflict(operation, code, detail, payloadJson, date, logger)
            // A delete whose resource is already gone (404) achieved its goal.
            code == 404 && operation in IDEMPOTENT_ON_MISSING -> IdempotentSuccess
            // A replayed op that has already landed — signature match drops it.
            isIdempotentRedelivery(operation, code, detail, logger) -> IdempotentSuccess
            // Any other response is a permanent failure.
            else -> {
                // The raw body is parsed again here. A null result switches every message below to
                // its generic wording.
                val serverDetail = parseErrorDetail(detail, logger)
                PermanentFailure(
                    operation = operation,
                    httpCode = code,
                    userMessage = userMessageFor(
                        code,
                        serverDetail,
                        describeOperation(operation, payloadJson, date, serverDetail),
                    ),
                    surfaceToUser = true,
                )
            }
        }

        /**
         * True when ([code], [detail]) matches one of [operation]'s [IDEMPOTENT_ON_REDELIVERY]
         * signatures — a replayed mutation the server reports as already-applied.
         */
        private fun isIdempotentRedelivery(
            operation: OperationType,
            code: Int,
            detail: String?,
            logger: DojoLogger,
        ): Boolean {
            // An operation without signatures never counts as a redelivery, whatever the status.
            val signatures = IDEMPOTENT_ON_REDELIVERY[operation] ?: return false
            // Without a parsed detail nothing can match, so a bare 404 on UNDO_RETCON stays a
            // PermanentFailure.
            val serverDetail = parseErrorDetail(detail, logger) ?: return false
            // The status must be equal, and the stem is a case-insensitive substring. EDIT_TASK
            // with 404 and detail "task 7 not found" matches "Task"; the same detail with 409 does
            // not.
            return signatures.any { (status, stem) ->
                code == status && serverDetail.contains(stem, ignoreCase = true)
            }
        }

        /**
         * Classify a 409 for an [IDEMPOTENT_ON_CONFLICT] op: an "already exists" detail is
         * [IdempotentSuccess]; any other conflict is a [PermanentFailure] naming the operation.
         */
        private fun classifyConflict(
            operation: OperationType,
            code: Int,
            detail: String?,
            payloadJson: String,
            date: String,
            logger: DojoLogger,
        ): SyncOutcome {
            val serverDetail = parseErrorDetail(detail, logger)
            // A 409 with no parsable detail is never assumed to have landed, so it becomes a
            // PermanentFailure.
            if (serverDetail != null && serverDetail.contains("already exists", ignoreCase = true)) {
                return IdempotentSuccess
            }
            // The operation is described even when the detail is null, so the message always names
            // its subject.
            val what = describeOperation(operation, payloadJson, date, serverDetail)
            return PermanentFailure(
                operation = operation,
                httpCode = code,
                userMessage = buildString {
                    // Worded as "add" because ADD_BLOCK is the only member of
                    // IDEMPOTENT_ON_CONFLICT, the sole route into this function.
                    append("Couldn't add ")
                    append(what)
                    append(": ")
                    // The server's detail is appended verbatim, giving for example "Couldn't add
                    // 'Coffee' (5 Jul): slot taken".
                    if (serverDetail != null) {
                        append(serverDetail)
                    } else {
                        append("the server rejected it.")
                    }
                },
                surfaceToUser = true,
            )
        }

        /** Plain-language per-class message naming the specific operation. */
        private fun userMessageFor(code: Int, serverDetail: String?, what: String): String =
            when (code) {
                // Auth failures ignore both the operation and the server detail, so every
                // operation gets the same message.
                401, 403 -> "Sign-in expired. Please re-authenticate."
                // Reached only for operations outside IDEMPOTENT_ON_MISSING whose 404 matched no
                // redelivery signature.
                404 -> "Couldn't save $what: that item no longer exists on the server."
                // Unlike 422, the server's conflict detail is dropped in favour of fixed wording.
                409 -> "Couldn't save $what: this change conflicts with the current state on the server."
                // Prefer the server's own detail when present; otherwise a generic explanation.
                422 -> if (serverDetail != null) {
                    "Couldn't save $what: $serverDetail"
                } else {
                    "Couldn't save $what: the server rejected the details."
                }
                else -> if (serverDetail != null) {
                    "Couldn't save $what: $serverDetail"
                } else {
                    "Couldn't save $what: sync failed (HTTP $code)."
                }
            }
    }
}
