package me.raltatia.dojo2core.net

/**
 * Interface capturing a classified HTTP error — implemented by every typed
 * error variant so consumers can either `when` over the concrete
 * subclass or handle the error generically as an [HttpError].
 */
interface HttpError {
    /**
     * Holds the actual status, so callers can tell 401 from 403 inside Unauthorized.
     */
    val code: Int
    /**
     * Null when no detail could be extracted from the body.
     */
    val message: String?

    /** 409 Conflict. */
    data class Conflict(override val code: Int, override val message: String?) : HttpError

    /** 404 Not Found. */
    data class NotFound(override val code: Int, override val message: String?) : HttpError

    /** 429 Too Many Requests — rate-limited. */
    data class RateLimited(
        override val code: Int,
        override val message: String?,
        val retryAfterSeconds: Long?,
    ) : HttpError

    /** 401 Unauthorized or 403 Forbidden — authentication/authorisation failure. */
    data class Unauthorized(override val code: Int, override val message: String?) : HttpError

    /** Any code not matched by another variant, typically 5xx server faults. */
    data class ServerError(override val code: Int, override val message: String?) : HttpError

    /** 4xx that doesn't match a more specific variant. */
    data class ClientError(override val code: Int, override val message: String?) : HttpError
}
