package me.raltatia.dojo2daily.ui.effects

import androidx.compose.ui.graphics.Color
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.domain.effects.EFFECTS
import me.raltatia.dojo2daily.domain.effects.EffectTier

/**
 * Role: id → render-spec mapping for the completion-effect host.
 *
 * Each known id drawn from [EFFECTS] gets a dedicated render; an unknown id (or one
 * without a renderer) degrades gracefully to the warm glow rather than throwing.
 */

private const val TAG = "EffectCatalogue"

/** The safe fallback render for an id the catalogue does not know. */
private const val FALLBACK_ID = "glow_fade"

/**
 * Resolves [id] to an [EffectSpec]. The tier is read from [EFFECTS], not re-derived
 * from the id.
 *
 * @param tint the task tint from the host.
 * @param seasonalAccent the `LocalDojoColours.accentDecorative` the host captured at
 *   composition; used by the glow and `seasonal_default` renders.
 */
fun effectSpecFor(
    id: String,
    tint: Color,
    seasonalAccent: Color,
    logger: DojoLogger = DojoLogger.default,
): EffectSpec {
    // Only ids listed in EFFECTS reach the mapping below. With duplicate ids, the first entry's
    // tier wins.
    val tier = EFFECTS.firstOrNull { it.id == id }?.tier ?: run {
        logger.warn(TAG, "Unknown effectId '$id' — falling back to $FALLBACK_ID")
        // The fallback always uses the COMMON tier and the seasonal accent, whatever was rolled.
        // Returning here skips the mapping.
        return EffectSpec.Glow(id = FALLBACK_ID, tier = EffectTier.COMMON, colour = seasonalAccent)
    }
    // These literals must match the ids in EFFECTS. A registered id with no branch here falls to
    // the glow fallback, as does an unknown id.
    return when (id) {
        "glow_fade" -> EffectSpec.Glow(id = id, tier = tier, colour = seasonalAccent)
        "mini_confetti" -> EffectSpec.ParticleBurst(id = id, tier = tier, kind = ParticleKind.Confetti)
        "satisfying_tick" -> EffectSpec.Tick(id = id, tier = tier)
        "spark_burst" -> EffectSpec.ParticleBurst(id = id, tier = tier, kind = ParticleKind.Spark(tint = tint))
        "ink_dissolve" -> EffectSpec.Ink(id = id, tier = tier)
        "seasonal_default" ->
            EffectSpec.ParticleBurst(
                id = id,
                tier = tier,
                kind = ParticleKind.Seasonal(tint = seasonalAccent),
            )
        "lens_flare" -> EffectSpec.Flare(id = id, tier = tier)
        "prismatic_sweep" -> EffectSpec.Prismatic(id = id, tier = tier)
        "fire" -> EffectSpec.ParticleBurst(id = id, tier = tier, kind = ParticleKind.Fire)
        "shatter" -> EffectSpec.ParticleBurst(id = id, tier = tier, kind = ParticleKind.Shatter)
        else -> run {
            logger.warn(TAG, "effectId '$id' is registered but has no renderer — falling back to $FALLBACK_ID")
            EffectSpec.Glow(id = FALLBACK_ID, tier = EffectTier.COMMON, colour = seasonalAccent)
        }
    }
}
