package me.raltatia.dojo2daily.ui.effects

import me.raltatia.dojo2core.kernel.state.MotionLevel

/**
 * The per-effect motion gate, as a single named decision the effect host branches on:
 * an effect is rolled only at [MotionLevel.FULL].
 */
fun shouldRollEffect(level: MotionLevel): Boolean = level == MotionLevel.FULL
