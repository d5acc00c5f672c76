package me.raltatia.dojo2daily.domain.logic

import java.util.Locale
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.model.Waypoint
import me.raltatia.dojo2daily.domain.model.isBlock
import me.raltatia.dojo2daily.domain.model.isBreakBuffer

/**
 * Derive the initial editor text for a card-tap time-edit dialog.
 *
 *  - Real block: `Label @HHMM-HHMM` using start + durationMin (end = start + duration).
 *    Non-parseable starts surface [onParseFailure]; without start and duration it falls
 *    back to `@HHMM` from the raw anchor.
 *  - Break buffer: `Label <N>min` (defaults to 20 when durationMin is null).
 *  - Gap: `Label <N>min` (defaults to 30 when durationMin is null).
 *  - Otherwise: raw label.
 *
 * @param onParseFailure Called with a message when the block start can't be parsed.
 */
fun editableText(waypoint: Waypoint, onParseFailure: (String) -> Unit): String? {
    return when {
        waypoint.isBlock() -> {
            val baseLabel = stripAtTime(waypoint.label)
            val startMinutes = parseHhMm(waypoint.start)
            if (startMinutes == null) {
                // The failure is only reported. The code still falls through to the anchor or the
                // bare label.
                onParseFailure("editableText parse failed for start '${waypoint.start}' on block '${waypoint.label}'")
            }
            val dur = waypoint.durationMin
            val anchor = waypoint.anchor
            when {
                startMinutes != null && dur != null -> {
                    // floorMod wraps past midnight. Example: start 23:30 (1410) + 60 = 1470, which
                    // becomes 30, so the text is "@2330-0030".
                    val endMinutes = Math.floorMod(startMinutes + dur, 1440)
                    "$baseLabel @${fourDigit(startMinutes)}-${fourDigit(endMinutes)}"
                }
                // Colons are removed from the anchor, so "07:15" becomes "@0715".
                anchor != null -> "$baseLabel @${anchor.replace(":", "")}"
                else -> baseLabel
            }
        }
        // A null duration shows 20min for breaks; gaps below show 30min.
        waypoint.isBreakBuffer() -> "${waypoint.label} ${waypoint.durationMin ?: 20}min"
        waypoint.type == "gap" -> "${waypoint.label} ${waypoint.durationMin ?: 30}min"
        else -> waypoint.label
    }
}

/**
 * Build the pre-filled edit text for a suggestion-insert prompt: `"label @HHmm"`.
 * Internal whitespace in the label is normalized to a single space.
 */
fun buildSuggestionEditText(waypoint: Waypoint, suggestedStart: String): String {
    val raw = stripAtTime(waypoint.label)
    // Runs of tabs, newlines or spaces collapse to one space so the prompt stays on a single line.
    val label = raw.replace(WHITESPACE_RUN, " ")
    return "$label @${suggestedStart.replace(":", "")}"
}

private val WHITESPACE_RUN = Regex("""\s+""")

private fun fourDigit(absMinutes: Int): String =
    "%02d%02d".format(Locale.ROOT, absMinutes / 60, absMinutes % 60)
