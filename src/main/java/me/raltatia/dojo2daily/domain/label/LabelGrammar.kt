/*
 * Reads and removes the markers written into block labels: an @HHMM time anchor, with an optional
 * one-digit offset and an optional range end, and a [NEEDED] token. findValidAnchor gates both
 * stripAtTime and extractAtTime, so an anchor whose first match holds an impossible time, such as
 * @2560, stays in the label and yields no time.
 */
package me.raltatia.dojo2daily.domain.label

// Range form requires both anchors to be valid HHMM (checked in findValidAnchor). Offset suffix is optional.
private val AT_TIME_RE = Regex("@(\\d{4})(\\+\\d)?(?:-(\\d{4})(\\+\\d)?)?")
private val WHITESPACE_RUN = Regex("\\s+")

/**
 * Callers pass only four-digit regex groups, so neither substring nor toInt can fail. Hours stop
 * at 23, so 2400 is rejected.
 */
private fun isValidHhmm(raw: String): Boolean {
    val h = raw.substring(0, 2).toInt()
    val m = raw.substring(2, 4).toInt()
    return h in 0..23 && m in 0..59
}

private fun findValidAnchor(label: String): MatchResult? {
    val m = AT_TIME_RE.find(label) ?: return null
    val start = m.groupValues[1]
    val end = m.groupValues[3]
    return if (isValidHhmm(start) && (end.isEmpty() || isValidHhmm(end))) m else null
}

fun stripAtTime(label: String): String {
    return if (findValidAnchor(label) == null) label.trim()
    else AT_TIME_RE.replace(label, "").trim()
}

fun extractAtTime(label: String): String? {
    val m = findValidAnchor(label) ?: return null
    val hhmm = m.groupValues[1]
    val offset = m.groupValues[2]
    // For example, "@0930+1-1000" gives "09:30+1", and the range end is dropped.
    return "${hhmm.substring(0, 2)}:${hhmm.substring(2, 4)}$offset"
}

fun isNeededLabel(label: String): Boolean = label.contains("[NEEDED]")

fun stripNeededToken(label: String): String =
    label.replace("[NEEDED]", "").replace(WHITESPACE_RUN, " ").trim()

fun isRunwayName(label: String): Boolean = stripAtTime(label) == "Runway"
