/*
 * Holds constant string tags for the timeline's glance and detail toggle icons and its frozen
 * note.
 */
package me.raltatia.dojo2daily.ui.daily

internal object TimelineTags {
    const val TOGGLE_GLANCE_ICON = "timeline-toggle-glance-icon"
    const val TOGGLE_DETAIL_ICON = "timeline-toggle-detail-icon"
    const val FROZEN_NOTE = "timeline-frozen-note"
}
