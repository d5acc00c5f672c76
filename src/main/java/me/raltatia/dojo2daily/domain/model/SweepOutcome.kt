package me.raltatia.dojo2daily.domain.model

/** Counts from a sweep — the payload of a successful sweep. */
data class SweepOutcome(
    val swept: Int,
    val deduped: Int,
    val archived: Int,
    val idsAssigned: Int,
    val filesTouched: Int,
    val ea: String?,
)
