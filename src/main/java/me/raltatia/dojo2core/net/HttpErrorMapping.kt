package me.raltatia.dojo2core.net

import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * Map an HTTP status code to the appropriate [HttpError] variant.
 *
 * Extracts the human-readable detail message from the raw JSON body via
 * [parseErrorDetail] and classifies the error by [code]:
 *
 * | Code | Variant |
 * |------|---------|
 * | 401, 403 | [HttpError.Unauthorized] |
 * | 404 | [HttpError.NotFound] |
 * | 429 | [HttpError.RateLimited] |
 * | 409 | [HttpError.Conflict] |
 * | 4xx (other) | [HttpError.ClientError] |
 * | anything else (e.g. 5xx) | [HttpError.ServerError] |
 *
 */
fun mapHttpError(
    code: Int,
    body: String?,
    retryAfterSeconds: Long? = null,
    logger: DojoLogger = DojoLogger.default,
): HttpError {
    // The body is parsed for every code, so an unparseable body logs a warning whatever the
    // status.
    val message = parseErrorDetail(body, logger)
    return when {
        // The specific codes must precede the 400..499 range, or they would fall into ClientError.
        code == 401 || code == 403 -> HttpError.Unauthorized(code, message)
        code == 404 -> HttpError.NotFound(code, message)
        // retryAfterSeconds is kept only for 429 and ignored for every other code.
        code == 429 -> HttpError.RateLimited(code, message, retryAfterSeconds)
        code == 409 -> HttpError.Conflict(code, message)
        // Codes below 400 as well as 5xx end up as ServerError.
        code in 400..499 -> HttpError.ClientError(code, message)
        else -> HttpError.ServerError(code, message)
    }
}
