package me.raltatia.dojo2daily.domain.logic

/**
 * Result of normalising a start token: its canonical form, the time and
 * the day offset.
 */
data class NormalisedStartAt(
    val canonical: String,
    val time: String,
    val dayOffset: Int,
)
