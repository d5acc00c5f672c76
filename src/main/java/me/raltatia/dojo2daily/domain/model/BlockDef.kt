package me.raltatia.dojo2daily.domain.model

import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.label.newBlockId

/**
 * Ein im Cockpit zusammengestellter Zeitblock.
 */
data class BlockDef(
    val label: String,
    val load: String,
    val durationMin: Int,
    val campaign: String? = null,
    val mission: String? = null,
    /** Null = ohne uhrzeitgenauen Start. */
    val startAt: String? = null,
    /**
     * Kennung des Blocks. Standard: eine neue ID.
     */
    val blockId: BlockId = newBlockId(),
    /**
     * Block-Art. [TYPE_TIMEBOX] (Standard) oder [TYPE_APPOINTMENT].
     */
    val blockType: String = TYPE_TIMEBOX,
    /** Freitext zum Block. */
    val description: String? = null,
    val travel: Boolean? = null,
    /**
     * Auf einen Task verlinkter Block. `null` = ungekoppelter Block.
     */
    val taskRef: String? = null
) {
    /**
     * blockType is a plain String, so nothing here rejects other values. These two constants are
     * the only values this class names, and a block built without blockType gets TYPE_TIMEBOX.
     */
    companion object {
        /** `blockType` für eigene Aktivitäts-Blöcke (Standard). */
        const val TYPE_TIMEBOX: String = "timebox"
        /** `blockType` für Termine. */
        const val TYPE_APPOINTMENT: String = "appointment"
    }
}
