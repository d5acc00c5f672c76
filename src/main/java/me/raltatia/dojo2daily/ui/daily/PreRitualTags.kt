package me.raltatia.dojo2daily.ui.daily

/**
 * Test tags for the pre-ritual Daily view.
 */
object PreRitualTags {
    /** Tag on the pre-ritual body surface. */
    const val PRE_RITUAL = "daily-body-pre-ritual"

    /** Tag on the begin-ritual action. */
    const val BEGIN_RITUAL = "pre-ritual-begin"
}
