package me.raltatia.dojo2daily.domain.effects

import kotlin.random.Random

/**
 * Rolls which completion effect to play for a given task completion, with a global
 * no-repeat guard and a one-week legendary cooldown.
 *
 * @param getLastLegendaryMs  returns the ms-epoch timestamp of the last legendary roll (0 = never)
 * @param setLastLegendaryMs  persists a new legendary roll timestamp
 * @param clock               wall-clock in ms; injectable for tests
 * @param random              random source; injectable for deterministic tests
 */
class EffectRoller(
    private val getLastLegendaryMs: () -> Long,
    private val setLastLegendaryMs: (Long) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: Random = Random.Default,
    private val effects: List<EffectDef> = EFFECTS,
    private val warn: (message: String) -> Unit,
) {
    // In-memory only, so it resets on cold start. The only write path is roll() below.
    private var lastEffectId: String? = null

    // Cooldown starts from the returned effect's tier, so a LEGENDARY roll that fell back to
    // COMMON does not start it.
    fun roll(isLastBlock: Boolean): EffectDef {
        val tier = rollTier(isLastBlock)
        val effect = pickFromTier(tier)
        lastEffectId = effect.id
        if (effect.tier == EffectTier.LEGENDARY) {
            setLastLegendaryMs(clock())
        }
        return effect
    }

    private fun rollTier(isLastBlock: Boolean): EffectTier {
        val legendaryAllowed = isLegendaryAllowed()
        val roll = random.nextDouble()
        return if (isLastBlock) {
            when {
                // The last block never yields COMMON: 20% legendary, 30% seasonal, 50% rare. While
                // on cooldown, seasonal covers 0–0.50.
                legendaryAllowed && roll < 0.20 -> EffectTier.LEGENDARY
                roll < 0.50 -> EffectTier.SEASONAL
                else -> EffectTier.RARE
            }
        } else {
            when {
                // Cumulative bands: 5% legendary, 12% seasonal, 13% rare, 70% common. On cooldown,
                // seasonal widens to 17%.
                legendaryAllowed && roll < 0.05 -> EffectTier.LEGENDARY
                roll < 0.17 -> EffectTier.SEASONAL
                roll < 0.30 -> EffectTier.RARE
                else -> EffectTier.COMMON
            }
        }
    }

    private fun isLegendaryAllowed(): Boolean {
        val lastMs = getLastLegendaryMs()
        if (lastMs == 0L) return true
        val elapsed = clock() - lastMs
        // Without this, a timestamp ahead of the clock would block legendary until the clock
        // caught up.
        if (elapsed < 0L) {
            warn("Legendary cooldown timestamp $lastMs is ${-elapsed}ms ahead of the clock — treating as off cooldown")
            return true
        }
        // The check is strict, so exactly seven days after the last legendary is still on
        // cooldown.
        return elapsed > LEGENDARY_COOLDOWN_MS
    }

    private fun pickFromTier(tier: EffectTier): EffectDef {
        val pool = effects.filter { it.tier == tier }
        if (pool.isEmpty()) {
            warn("No effects for tier $tier — falling back to COMMON")
            val commonPool = effects.filter { it.tier == EffectTier.COMMON }
            if (commonPool.isEmpty()) {
                warn("COMMON pool also empty — returning default fallback")
                return DEFAULT_FALLBACK_EFFECT
            }
            return commonPool.random(random)
        }
        val pick = pool.random(random)
        // Redraw once from the rest. A single-item pool may repeat, and fallback draws skip this
        // guard.
        if (pick.id == lastEffectId && pool.size > 1) {
            return pool.filter { it.id != lastEffectId }.random(random)
        }
        return pick
    }
}
