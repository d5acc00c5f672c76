package me.raltatia.dojo2daily.domain.model

/**
 * Parses the raw, as-written freq value alone into a target count.
 *
 * Recognised forms (case-insensitive, surrounding whitespace ignored):
 * - `N daily`  -> N * 7 (`4 daily` -> 28, `7 daily` -> 49)
 * - `N weekly` -> N
 * - `Track`    -> 0
 *
 * Returns `null` for anything else rather than guessing.
 */
fun parseWrittenFreqTarget(freq: String): Int? {
    val trimmed = freq.trim()
    if (trimmed.equals("track", ignoreCase = true)) return 0
    // Anchored at both ends, so "4 daily extra" is rejected, while several spaces between count
    // and unit are allowed.
    val match = Regex("""^(\d+)\s+(daily|weekly)$""", RegexOption.IGNORE_CASE)
        .find(trimmed)
        ?: return null
    // Digits that overflow Int, such as "99999999999 weekly", yield null instead of throwing.
    val amount = match.groupValues[1].toIntOrNull() ?: return null
    val unit = match.groupValues[2]
    return if (unit.equals("daily", ignoreCase = true)) amount * 7 else amount
}

/**
 * True when the written freq value is `Track` (case-insensitive, surrounding
 * whitespace ignored). Mirrors the `Track` arm of [parseWrittenFreqTarget].
 */
fun isRetiredFreq(freq: String): Boolean = freq.trim().equals("track", ignoreCase = true)
