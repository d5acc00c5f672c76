package me.raltatia.dojo2daily.ui.effects

import kotlin.random.Random
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.effects.LegendaryCooldownStore
import me.raltatia.dojo2daily.domain.effects.EffectDef
import me.raltatia.dojo2daily.domain.effects.EffectRoller

/**
 * Warnings from the roller go under this tag. The logger provider is called for each message, not
 * once at construction.
 */
private const val TAG = "EffectController"

/**
 * Role: thin wrapper over the pure [EffectRoller].
 *
 * Wires a [LegendaryCooldownStore], a random source and the clock into the
 * [EffectRoller] and exposes the single [roll] entry point the host calls.
 */
class EffectController(
    cooldownStore: LegendaryCooldownStore,
    clock: () -> Long = { System.currentTimeMillis() },
    random: Random = Random.Default,
    private val logger: () -> DojoLogger = { DojoLogger.default },
) {
    // The roller reads and records the last legendary time through the cooldown store.
    private val roller: EffectRoller =
        EffectRoller(
            getLastLegendaryMs = cooldownStore::lastLegendaryMs,
            setLastLegendaryMs = cooldownStore::recordLegendaryMs,
            clock = clock,
            random = random,
        ) { message ->
            logger().warn(TAG, message)
        }

    /**
     * Rolls the effect for the current block; [isLastBlock] is supplied by the caller.
     */
    fun roll(isLastBlock: Boolean): EffectDef = roller.roll(isLastBlock)
}
