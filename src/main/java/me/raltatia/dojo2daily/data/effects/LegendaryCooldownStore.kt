package me.raltatia.dojo2daily.data.effects

/**
 * Persists and retrieves the "last Legendary spawn" timestamp
 * in milliseconds — the cooldown anchor for Legendary effects.
 */
interface LegendaryCooldownStore {
    /** Returns the persisted timestamp, or 0 if never recorded. */
    fun lastLegendaryMs(): Long

    /** Persists [ms] as the new "last Legendary" anchor. */
    fun recordLegendaryMs(ms: Long)
}
