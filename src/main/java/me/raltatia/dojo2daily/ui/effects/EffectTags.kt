package me.raltatia.dojo2daily.ui.effects

/** Tag values for the effect widgets. */
object EffectTags {
    /** Tag on the overlay. */
    const val OVERLAY: String = "effect-overlay"

    /** Tag on the minimal-mode acknowledgment. */
    const val MINIMAL_ACK: String = "effect-minimal-ack"
}
