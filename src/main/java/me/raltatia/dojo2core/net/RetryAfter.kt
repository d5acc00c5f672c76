package me.raltatia.dojo2core.net

import okhttp3.Response

/**
 * Parse the `Retry-After` response header as an integer number of seconds.
 *
 * Returns `null` when the header is absent or its value cannot be parsed as a
 * non-negative `Long`.
 */
fun parseRetryAfter(response: Response): Long? {
    val raw = response.header("Retry-After") ?: return null
    // The HTTP-date form, negatives and blanks give null; " 120 " gives 120.
    return raw.trim().toLongOrNull()?.takeIf { it >= 0L }
}
