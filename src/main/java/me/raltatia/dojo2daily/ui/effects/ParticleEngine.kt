package me.raltatia.dojo2daily.ui.effects

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.ranges.coerceAtLeast

// Eine einfache, physikbasierte 2D-Partikel-Engine für Compose ([ParticleCanvas]).

// ---------------------------------------------------------------------------------------------
// Physik-Schritt (pure Funktion, ohne Compose-Abhängigkeit)
// ---------------------------------------------------------------------------------------------

/**
 * Einzelschritt-Simulation über eine Liste von Partikeln.
 *
 * Nimmt die Partikel-Liste samt Delta-Zeit entgegen und schreibt Position, Geschwindigkeit,
 * Rotation und Leben jedes Partikels fort. Toten Partikeln (`life <= 0`) passiert nichts.
 *
 * @return `true`, solange mindestens ein Partikel noch lebt.
 */
fun stepParticles(particles: List<Particle>, dtMs: Float, cfg: ParticleConfig): Boolean {
    /**
     * A particle counts as alive if it enters the step alive, even if it dies during it, so the
     * finish is reported one frame later.
     */
    var anyAlive = false
    for (p in particles) {
        if (p.life <= 0f) continue
        anyAlive = true
        // Position uses the velocity from before this step's gravity is added, and moving the
        // gravity update above here changes every trajectory.
        p.x += p.vx * dtMs / cfg.timeScale
        p.y += p.vy * dtMs / cfg.timeScale
        p.vy += cfg.gravity * dtMs
        p.rotation += p.rotationSpeed * dtMs
        // Clamped at zero so life never goes negative.
        p.life = (p.life - cfg.lifeDecay * dtMs).coerceAtLeast(0f)
    }
    return anyAlive
}

// ---------------------------------------------------------------------------------------------
// Compose-Canvas
// ---------------------------------------------------------------------------------------------

/**
 * Rendert einen Partikel-Effekt bis er vollständig erloschen ist.
 *
 * @param particles Zu simulierende Partikel.
 * @param config Physikparameter.
 * @param onFinished Aufruf, sobald alle Partikel tot sind.
 * @param drawParticle Zeichnet ein einzelnes Partikel innerhalb des [DrawScope].
 */
@Composable
fun ParticleCanvas(
    particles: List<Particle>,
    config: ParticleConfig,
    onFinished: () -> Unit,
    drawParticle: DrawScope.(Particle) -> Unit,
    modifier: Modifier = Modifier,
) {
    val frame = remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the loop keeps the particles and config from the first composition.
    LaunchedEffect(Unit) {
        // The first frame only sets the baseline, so the first step gets a real frame interval.
        var lastNanos = withFrameNanos { it }
        while (true) {
            val nanos = withFrameNanos { it }
            // For example, 16_666_667 ns between frames gives a dtMs of about 16.67.
            val dtMs = (nanos - lastNanos) / 1_000_000f
            lastNanos = nanos
            val alive = stepParticles(particles, dtMs, config)
            // Bumped on the last step too, so the canvas redraws once more without the now-dead
            // particles.
            frame.intValue++
            if (!alive) {
                onFinished()
                break
            }
        }
    }

    Canvas(modifier) {
        // Zustand lesen, damit jeder Simulationsschritt ein Neuzeichnen auslöst
        frame.intValue
        for (p in particles) {
            if (p.life > 0f) drawParticle(p)
        }
    }
}
