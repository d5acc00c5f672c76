/*
 * Retry delay in seconds: attempts up to 1 give 5, then 10, 20, and 30 from attempt 4 on.
 */
package me.raltatia.dojo2core.kernel.state

import kotlin.math.min

public fun retryBackoffSec(attempt: Int): Int {
    val exp = (attempt - 1).coerceIn(0, 4)
    return min((1 shl exp) * 5, 30)
}
