package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.logic.normaliseStartAtWithOffset
import me.raltatia.dojo2daily.domain.model.BlockDef

/**
 * Form state for the add-block sheet. A null [startAt] leaves the block without a start time.
 */
data class AddBlockFormState(
    val label: String = "",
    val load: String = "medium",
    val durationMin: Int = 90,
    val startAt: String? = null,
    val blockType: String = "timebox",
    val description: String? = null,
    val travel: Boolean = false,
) {
    /** Canonical start time when [startAt] normalises, else null. */
    val normalisedStartAt: String?
        get() = startAt?.let { normaliseStartAtWithOffset(it)?.canonical }

    /** A block is committable when its label, duration and start time are all valid. */
    val isValid: Boolean
        get() = isValidLabel(label) && isValidDuration(durationMin) && isValidStartAt(startAt)

    /**
     * Builds the domain [BlockDef]. The label is trimmed; a blank description drops to null.
     */
    fun toBlockDef(): BlockDef = BlockDef(
        label = label.trim(),
        load = load,
        durationMin = durationMin,
        startAt = normalisedStartAt,
        blockType = blockType,
        description = description?.trim()?.takeIf { it.isNotBlank() },
        travel = travel,
    )
}
