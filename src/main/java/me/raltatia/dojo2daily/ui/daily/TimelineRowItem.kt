/*
 * Models each row of the daily timeline as one of five sealed variants, each with a key, a
 * contentType string and a warnings list. Block, Buffer and End wrap a Waypoint with its own
 * warnings and an optional description for the time label. DayDivider and SuggestionSection carry
 * only labels and report no warnings.
 */
package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.model.HabitInfo
import me.raltatia.dojo2daily.domain.model.Warning
import me.raltatia.dojo2daily.domain.model.Waypoint

sealed interface TimelineRowItem {
    val key: String
    /**
     * Each variant returns one fixed string here, so all rows of the same variant share a content
     * type.
     */
    val contentType: String
    val warnings: List<Warning>

    /**
     * Only key, warnings, waypoint and realBlockIndex must be passed; the lateness and
     * past-midnight flags default to false, and eta and the label description default to null.
     */
    data class Block(
        override val key: String,
        override val warnings: List<Warning>,
        val waypoint: Waypoint,
        val realBlockIndex: Int?,
        val isLate: Boolean = false,
        val isPastMidnight: Boolean = false,
        val eta: TimelineEtaPresentation? = null,
        val timeLabelContentDescription: String? = null,
    ) : TimelineRowItem {
        override val contentType: String get() = "block"
    }

    data class DayDivider(
        override val key: String,
        val label: String,
        val contentDescription: String,
    ) : TimelineRowItem {
        /**
         * A divider never carries warnings, so this always yields an empty list.
         */
        override val warnings: List<Warning> get() = emptyList()
        override val contentType: String get() = "day-divider"
    }

    data class Buffer(
        override val key: String,
        override val warnings: List<Warning>,
        val waypoint: Waypoint,
        val displayOverride: String?,
        val timeLabelContentDescription: String? = null,
    ) : TimelineRowItem {
        override val contentType: String get() = "buffer"
    }

    data class End(
        override val key: String,
        override val warnings: List<Warning>,
        val waypoint: Waypoint,
        val timeLabelContentDescription: String? = null,
    ) : TimelineRowItem {
        override val contentType: String get() = "end"
    }

    data class SuggestionSection(
        override val key: String,
        val label: String,
        val uncommitted: List<HabitInfo>,
    ) : TimelineRowItem {
        /**
         * Suggestion rows likewise always report an empty warnings list.
         */
        override val warnings: List<Warning> get() = emptyList()
        override val contentType: String get() = "suggestion"
    }
}
