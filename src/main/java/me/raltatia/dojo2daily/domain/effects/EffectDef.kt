package me.raltatia.dojo2daily.domain.effects

/** Static definition of a task-completion effect. */
data class EffectDef(val id: String, val tier: EffectTier)
