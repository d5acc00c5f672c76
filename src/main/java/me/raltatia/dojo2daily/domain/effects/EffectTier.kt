package me.raltatia.dojo2daily.domain.effects

/** Visual weight tier for completion effects. */
enum class EffectTier { COMMON, RARE, SEASONAL, LEGENDARY }
