package me.raltatia.dojo2daily.domain.logic

/** A projected end time and its day offset. */
data class ProjectedEnd(
    val time: String,
    val dayOffset: Int,
)
