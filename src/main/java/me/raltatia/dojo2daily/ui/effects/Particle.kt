package me.raltatia.dojo2daily.ui.effects

import androidx.compose.ui.graphics.Color

/** A single particle in the system. */
class Particle(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    var size: Float,
    var life: Float,
    var colour: Color,
    var rotation: Float = 0f,
    var rotationSpeed: Float = 0f,
    val index: Int = 0,
)
