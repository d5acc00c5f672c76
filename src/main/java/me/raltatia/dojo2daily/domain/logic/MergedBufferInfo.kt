package me.raltatia.dojo2daily.domain.logic

/**
 * The merged-together total for an adjacent run.
 *
 * @property durationMin The merged run's total duration in minutes.
 * @property displayText The text to show for the run.
 */
data class MergedBufferInfo(
    val durationMin: Int,
    val displayText: String,
)
