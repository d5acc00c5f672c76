package me.raltatia.dojo2daily.domain.logic

/**
 * The projected start of a block in [startMinutes], with an optional [overshootMinutes].
 */
data class EstimatedStart(
    val startMinutes: Int,
    val overshootMinutes: Int? = null,
)
