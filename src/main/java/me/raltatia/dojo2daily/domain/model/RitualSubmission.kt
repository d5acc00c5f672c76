/*
 * Groups a ritual's day mode, check-in, habits, intention and blocks; the last two default to
 * none.
 */
package me.raltatia.dojo2daily.domain.model

data class RitualSubmission(
    val dayMode: DayMode?,
    val kagami: KagamiCheckin?,
    val selectedHabits: List<String>,
    val intention: String? = null,
    val blocks: List<BlockDef> = emptyList(),
)
