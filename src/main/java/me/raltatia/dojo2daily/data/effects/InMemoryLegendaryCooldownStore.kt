package me.raltatia.dojo2daily.data.effects

/**
 * In-process [LegendaryCooldownStore]. Resets on process restart by
 * definition.
 */
class InMemoryLegendaryCooldownStore(initial: Long = 0L) : LegendaryCooldownStore {
    /**
     * Volatile so a value recorded on one thread is seen by reads on others.
     */
    @Volatile
    private var cached: Long = initial

    override fun lastLegendaryMs(): Long = cached

    override fun recordLegendaryMs(ms: Long) {
        cached = ms
    }
}
