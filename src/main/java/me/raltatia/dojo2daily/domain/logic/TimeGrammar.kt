package me.raltatia.dojo2daily.domain.logic

private const val MINUTES_PER_DAY = 1440

/**
 * `HH:MM` parse. Returns minutes-from-midnight (0..1439) or null on any shape
 * failure: not exactly one colon, either side not all-ASCII-digits, minute field
 * not zero-padded to 2 digits, hour field not 1 or 2 digits, hour > 23, or
 * minute > 59.
 *
 * EXPLICITLY ASCII-ONLY (`'0'..'9'`, never Char.isDigit): non-ASCII decimal digits such as
 * Arabic-Indic numerals are rejected.
 */
fun parseHhMm(time: String): Int? {
    // split keeps empty pieces, so "8:" and ":30" leave an empty side that the length checks
    // reject. "8:30:00" splits into three parts.
    val parts = time.split(":")
    if (parts.size != 2) return null
    val (h, m) = parts
    if (h.length !in 1..2) return null
    if (!h.all { it in '0'..'9' }) return null
    if (m.length != 2) return null
    if (!m.all { it in '0'..'9' }) return null
    val hour = h.toInt()
    val minute = m.toInt()
    if (hour !in 0..23 || minute !in 0..59) return null
    // 08:20 gives 8 × 60 + 20 = 500; 23:59 gives 1439.
    return (hour * 60) + minute
}

/**
 * The START half of the time grammar: parse-then-CANONICALISE — `8:20` and `820` become
 * `08:20`. `1:5`, `8:055`, out-of-range hours/minutes and non-ASCII digits fail → null.
 *
 * The day-offset `+D` is out of scope here — see [normaliseStartAtWithOffset] and
 * [composeStartAt].
 */
private val START_AT_SHAPE = Regex("^(\\d{1,2}):?(\\d{2})$")

fun normaliseStartAt(raw: String): String? {
    // \d matches only ASCII digits here. The optional colon lets "820" match as 8 and 20, and
    // "123" as 1 and 23.
    val match = START_AT_SHAPE.matchEntire(raw.trim()) ?: return null
    val hour = match.groupValues[1].toInt()
    val minute = match.groupValues[2].toInt()
    if (hour !in 0..23 || minute !in 0..59) return null
    // Padding the hour is what turns both "8:20" and "820" into "08:20".
    return hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')
}

/**
 * The absolute-minute projection of a start on the day axis: `dayOffset × 1440 + minutes`.
 * `null` only when [start] won't parse.
 */
fun absoluteScheduleMinutes(start: String, dayOffset: Int): Int? =
    parseHhMm(start)?.let { (dayOffset * MINUTES_PER_DAY) + it }

/**
 * Parse-side twin of [composeStartAt]: a START optionally carrying a `+D` (D = 1..9)
 * day-offset suffix on an HH:MM base that [normaliseStartAt] accepts. `+0` is not accepted,
 * matching [composeStartAt], which never emits it. An offset past 9 is a parse miss
 * (null), never a clamp.
 */
fun normaliseStartAtWithOffset(raw: String): NormalisedStartAt? {
    val trimmed = raw.trim()
    val suffix = OFFSET_SUFFIX.find(trimmed)
    val baseText = if (suffix == null) trimmed else trimmed.substring(0, suffix.range.first)
    // "+0" and "+10" don't match OFFSET_SUFFIX, so they stay in the base text and fail the HH:MM
    // parse.
    val dayOffset = suffix?.groupValues?.get(1)?.toInt() ?: 0
    val base = normaliseStartAt(baseText) ?: return null
    // composeStartAt can't throw here because the regex limits the offset to 1..9.
    // normaliseStartAt trims any space left before the suffix.
    return NormalisedStartAt(composeStartAt(base, dayOffset), base, dayOffset)
}

/** The largest day offset the single-digit `+D` suffix can express. */
const val START_AT_OFFSET_CEILING = 9

private val OFFSET_SUFFIX = Regex("\\+([1-9])$")

/**
 * Compose a START's day-offset suffix onto its already-canonical ([normaliseStartAt]) HH:MM base —
 * `"02:10" + 3 → "02:10+3"`; day-0 → the bare base. Throws [IllegalArgumentException] for an
 * offset outside 0..9.
 */
fun composeStartAt(time: String, dayOffset: Int): String {
    // Accepts 0 as well as 1..9; day 0 returns the bare base with no suffix.
    require(dayOffset in 0..9) {
        "day offset $dayOffset exceeds the <NDM> grammar's ceiling of 9 (G-B: <NDM> = HH:MM+D, D a single digit 1..9) \u2014 no marker text can express it"
    }
    return if (dayOffset == 0) time else "$time+$dayOffset"
}
