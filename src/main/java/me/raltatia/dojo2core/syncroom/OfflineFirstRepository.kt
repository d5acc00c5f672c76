package me.raltatia.dojo2core.syncroom

import me.raltatia.dojo2core.kernel.sync.ReadOutcome

/**
 * Cache lifetime of 120,000 ms, which is two minutes.
 */
private const val CACHE_TTL_MS = 120_000L
private const val TAG = "OfflineFirstRepository"
/**
 * Delay of 30,000 ms, which is thirty seconds.
 */
private const val TRANSIENT_RETRY_DELAY_MS = 30_000L

/**
 * Whether [outcome] is a failure worth retrying: a 5xx response or a transport error.
 */
private fun isTransientReadFailure(outcome: ReadOutcome<*>): Boolean =
    when (outcome) {
        is ReadOutcome.HttpStatus -> outcome.code in 500..599
        is ReadOutcome.Transport -> true
        else -> false
    }
