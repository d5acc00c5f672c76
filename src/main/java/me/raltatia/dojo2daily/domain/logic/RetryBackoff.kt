package me.raltatia.dojo2daily.domain.logic

/**
 * Retry backoff, pure on the attempt count: `min(5s × 2^(N-1), 30s)` for attempt N,
 * i.e. 5, 10, 20, 30, 30, ....
 */
fun retryBackoffSec(attempt: Int): Int {
    val exp = (attempt - 1).coerceIn(0, 4) // exponent clamped to 0..4; the result is capped at 30s
    // Attempts of 0 or below also give 5s. Attempt 5 gives 5 × 16 = 80, which is capped to 30.
    return minOf(5 * (1 shl exp), 30)
}
