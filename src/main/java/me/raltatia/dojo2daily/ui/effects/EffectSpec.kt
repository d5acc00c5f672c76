package me.raltatia.dojo2daily.ui.effects

import androidx.compose.ui.graphics.Color
import me.raltatia.dojo2daily.domain.effects.EffectTier

/**
 * Data spec describing *what* effect to play. Pure data — the renderer turns it
 * into pixels (a glow, a particle burst, …).
 */
sealed interface EffectSpec {
    /**
     * Every variant overrides this, so code holding only an EffectSpec can read it without
     * matching the subtype; as a data-class property it also feeds each variant's equals and
     * hashCode.
     */
    val id: String
    /**
     * Required of every variant, so the tier is readable without a when over the sealed subtypes.
     */
    val tier: EffectTier

    /** Ink effect. */
    data class Ink(
        override val id: String,
        override val tier: EffectTier,
    ) : EffectSpec

    /** Glow effect in the given [colour]. */
    data class Glow(
        override val id: String,
        override val tier: EffectTier,
        val colour: Color,
    ) : EffectSpec

    /** Flare effect. */
    data class Flare(
        override val id: String,
        override val tier: EffectTier,
    ) : EffectSpec

    /** Tick effect. */
    data class Tick(
        override val id: String,
        override val tier: EffectTier,
    ) : EffectSpec

    /** Prismatic colour effect. */
    data class Prismatic(
        override val id: String,
        override val tier: EffectTier,
    ) : EffectSpec

    /**
     * A particle burst.
     * The [kind] determines what kind of particles emit.
     */
    data class ParticleBurst(
        override val id: String,
        override val tier: EffectTier,
        val kind: ParticleKind,
    ) : EffectSpec
}
