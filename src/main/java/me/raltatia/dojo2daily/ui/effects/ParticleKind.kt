package me.raltatia.dojo2daily.ui.effects

import androidx.compose.ui.graphics.Color

/** Art eines Partikels (Konfetti, Feuer, Funken, Scherben oder saisonal). */
sealed interface ParticleKind {
    data object Confetti : ParticleKind
    data object Fire : ParticleKind
    /**
     * Spark and Seasonal carry a tint, while the other kinds are singletons.
     */
    data class Spark(val tint: Color) : ParticleKind
    data object Shatter : ParticleKind
    /**
     * Saisonales Partikel.
     *
     * @param tint Einfärbung.
     */
    data class Seasonal(val tint: Color) : ParticleKind
}
