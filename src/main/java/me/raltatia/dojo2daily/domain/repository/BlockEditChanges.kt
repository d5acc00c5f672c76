package me.raltatia.dojo2daily.domain.repository

/**
 * Patch payload for [DailyRitualRepository.editBlock]: ONLY the provided fields
 * change; `null` means "leave untouched".
 */
data class BlockEditChanges(
    val label: String? = null,
    val blockType: String? = null,
    val startAt: String? = null,
    val durationMin: Int? = null,
    val load: String? = null,
    val description: String? = null,
    val travel: Boolean? = null,
)
