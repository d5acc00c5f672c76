package me.raltatia.dojo2daily.ui.effects

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Prismatic sweep animation.
 *
 * Drives [sweepX] to 1 over 1 200 ms.
 *
 * @param sweepX normalised sweep position, animated to 1f.
 */
internal suspend fun animatePrismaticSweep(sweepX: Animatable<Float, AnimationVector1D>) {
    // Starts from sweepX's current value, so it must be reset to replay; suspends until done or
    // cancelled.
    sweepX.animateTo(1f, tween(durationMillis = 1_200))
}
