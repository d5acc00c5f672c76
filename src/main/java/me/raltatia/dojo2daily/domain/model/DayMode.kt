package me.raltatia.dojo2daily.domain.model

/**
 * The capacity mode of a day. [wireValue] is the raw text form the mode is
 * read from and stored as.
 */
enum class DayMode(val wireValue: String) {
    MINIMAL("minimal"),
    STRUCTURED("structured");

    companion object {
        /**
         * Maps a raw mode value to a [DayMode] by exact match on [wireValue].
         *
         * A value that isn't a known mode is reported via [onUnknown] and
         * returns `null`, so the caller gets no mode rather than a failure.
         */
        fun fromWire(value: String, onUnknown: (String) -> Unit): DayMode? {
            // Exact, case-sensitive match, so "Minimal" or " minimal" counts as unknown.
            val match = entries.firstOrNull { it.wireValue == value }
            // onUnknown fires once, and only on a miss.
            if (match == null) onUnknown(value)
            return match
        }
    }
}
