/*
 * Lists the effects EffectRoller draws from by default, each tagged with its tier, along with the
 * legendary cooldown length and the fallback effect for when no tier pool has entries.
 */
package me.raltatia.dojo2daily.domain.effects

/**
 * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
 */
internal const val LEGENDARY_COOLDOWN_MS = 7L * 24 * 60 * 60 * 1000

val EFFECTS: List<EffectDef> = listOf(
    EffectDef("glow_fade",        EffectTier.COMMON),
    EffectDef("satisfying_tick",  EffectTier.COMMON),
    EffectDef("ink_dissolve",     EffectTier.COMMON),
    EffectDef("spark_burst",      EffectTier.RARE),
    EffectDef("mini_confetti",    EffectTier.RARE),
    EffectDef("seasonal_default", EffectTier.SEASONAL),
    EffectDef("shatter",          EffectTier.LEGENDARY),
    EffectDef("prismatic_sweep",  EffectTier.LEGENDARY),
    EffectDef("fire",             EffectTier.LEGENDARY),
    EffectDef("lens_flare",       EffectTier.LEGENDARY),
)

/**
 * Resolves to glow_fade. first() throws at initialization if EFFECTS has no COMMON entry.
 */
internal val DEFAULT_FALLBACK_EFFECT = EFFECTS.first { it.tier == EffectTier.COMMON }
