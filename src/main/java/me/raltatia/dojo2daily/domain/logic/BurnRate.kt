/*
 * Formats a pace ratio as text; above 1.0 reads slower, below 1.0 faster.
 */
package me.raltatia.dojo2daily.domain.logic

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

fun formatBurnRate(rate: Double): String = "%.2f\u00d7".format(Locale.ROOT, rate)

/** Human-readable pace comparison ("running 12% slower" / "running 3% faster" / "on pace"). */
fun burnRateDescription(rate: Double): String {
    // Rounds to whole percent: 1.004 gives 0, on pace; 0.88 gives -12, running 12% faster.
    val pct = ((rate - 1.0) * 100).roundToInt()
    return when {
        pct == 0 -> "on pace"
        pct < 0  -> "running ${abs(pct)}% faster"
        else     -> "running $pct% slower"
    }
}
