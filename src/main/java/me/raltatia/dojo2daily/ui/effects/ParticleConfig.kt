package me.raltatia.dojo2daily.ui.effects

/**
 * A particle emitter configuration. Describes physics properties.
 */
data class ParticleConfig(
    val gravity: Float,        // Downward acceleration
    val lifeDecay: Float,      // Rate at which life decays
    val timeScale: Float = 300f, // dt multiplier
)
