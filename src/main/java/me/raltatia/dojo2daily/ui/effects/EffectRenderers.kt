/*
 * Provides the Compose renderers for short completion animations. Each renderer takes an
 * onFinished callback that it either calls itself or passes on. Particle effects build a list of
 * Particle values and hand it to ParticleCanvas, together with a ParticleConfig and a per-particle
 * draw lambda. That lambda scales the particle's normalised x and y by the canvas size and uses
 * life to fade. The other effects drive one or two Animatable values from LaunchedEffect(Unit) and
 * read them inside draw or layer lambdas. onFinished runs once the last animateTo or delay in that
 * coroutine returns.
 */
package me.raltatia.dojo2daily.ui.effects

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ──────────────────────────────────────────────────────────────────────
// Effect renderers
// ──────────────────────────────────────────────────────────────────────

/**
 * SPARK_BURST — small radial particle burst from center.
 */
@Composable
fun SparkBurstEffect(tint: Color, onFinished: () -> Unit) {
    // Keyed on tint, so a new colour rebuilds the burst with fresh random directions; without a
    // key change the same particle list is reused across recompositions.
    val particles = remember(tint) { sparkParticles(tint) }
    // Alpha is the particle's own random alpha (0.7 to 1.0) times life, so a spark at life 0.5
    // with alpha 0.8 draws at 0.4.
    ParticleCanvas(
        particles,
        SPARK_CONFIG,
        onFinished,
        { p ->
            drawCircle(
                color = p.colour.copy(alpha = p.colour.alpha * p.life),
                radius = p.size,
                center = Offset(p.x * size.width, p.y * size.height),
            )
        },
        Modifier.fillMaxSize(),
    )
}

/**
 * SATISFYING_TICK — check icon pulses in place with scale bounce.
 * No particles.
 */
@Composable
fun SatisfyingTickEffect(onFinished: () -> Unit) {
    // Starting at 0 makes the icon grow from nothing; a damping ratio of 0.4 lets the scale
    // overshoot past 1 before settling.
    val scale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        scale.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 300f))
        // Holds the settled icon for 200 ms so the bounce is visible before onFinished, giving a
        // total of the spring's duration plus 200 ms.
        delay(200)
        onFinished()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .graphicsLayer { scaleX = scale.value; scaleY = scale.value },
            tint = TICK_GREEN,
        )
    }
}

/**
 * MINIMAL_ACK — very subtle, a short flash on the row.
 */
@Composable
fun MinimalAckEffect(colour: Color, onFinished: () -> Unit) {
    // Rises and falls in 75 ms each, so the whole acknowledgement lasts about 150 ms with a peak
    // alpha of 0.4.
    val glow = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        glow.animateTo(1f, tween(75))
        glow.animateTo(0f, tween(75))
        onFinished()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                // Taking 0.8 of the larger side keeps the gradient circle wider than the box's
                // half diagonal. For a 1000 by 100 row the radius is 800 against a half diagonal
                // of about 502, so the colour fades inside the row rather than clipping at a hard
                // edge.
                val radius = size.maxDimension * 0.8f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(colour.copy(alpha = glow.value * 0.4f), Color.Transparent),
                        center = center,
                        radius = radius,
                    ),
                    radius = radius,
                    center = center,
                )
            },
    )
}

/**
 * GLOW_FADE — colour fades at row edges.
 */
@Composable
fun GlowFadeEffect(colour: Color, onFinished: () -> Unit) {
    // Same drawing as the minimal flash but slower and stronger: 300 ms up, 500 ms down, peak
    // alpha 0.5.
    val glow = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        glow.animateTo(1f, tween(300))
        glow.animateTo(0f, tween(500))
        onFinished()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                val radius = size.maxDimension * 0.8f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(colour.copy(alpha = glow.value * 0.5f), Color.Transparent),
                        center = center,
                        radius = radius,
                    ),
                    radius = radius,
                    center = center,
                )
            },
    )
}

/**
 * SEASONAL_DEFAULT — default spark burst.
 */
@Composable
fun SeasonalDefaultEffect(tint: Color, onFinished: () -> Unit) {
    // Pure delegation, so it shares the spark burst's particles, timing and tint handling.
    SparkBurstEffect(tint, onFinished)
}

/**
 * MINI_CONFETTI — small rectangles in random colours burst upward
 * from the row, rotated, fading out.
 */
@Composable
fun MiniConfettiEffect(onFinished: () -> Unit) {
    // Not keyed, so the random confetti layout is built once per entry into composition.
    val particles = remember { confettiParticles() }
    ParticleCanvas(
        particles,
        CONFETTI_CONFIG,
        onFinished,
        { p ->
            val cx = p.x * size.width
            val cy = p.y * size.height
            // Rotating around the particle's own centre spins each square in place instead of
            // swinging it around the canvas origin.
            withTransform({
                rotate(p.rotation, pivot = Offset(cx, cy))
            }) {
                drawRect(
                    color = p.colour.copy(alpha = p.life),
                    topLeft = Offset(cx - p.size / 2f, cy - p.size / 2f),
                    size = Size(p.size, p.size),
                )
            }
        },
        Modifier.fillMaxSize(),
    )
}

/**
 * SHATTER — grey shard fragments with 4–6 sided outlines fly outward,
 * rotating and fading.
 */
@Composable
fun ShatterEffect(onFinished: () -> Unit) {
    val shards = remember { shatterParticles() }
    // The fixed seed gives the same twelve outlines on every run, while shard positions and motion
    // still come from the time-seeded builder.
    val shardPaths: List<List<Offset>> = remember {
        val rng = Random(42)
        List(12) {
            // 4 plus nextInt(3) yields 4, 5 or 6 vertices, spaced evenly around a circle.
            val sides = 4 + rng.nextInt(3)
            List(sides) { j ->
                val angle = (j.toFloat() / sides) * 2f * PI.toFloat()
                // Each vertex radius falls between 0.5 and 1.0 of the shard size, which makes the
                // polygon irregular rather than regular.
                val r = 0.5f + rng.nextFloat() * 0.5f
                Offset(cos(angle) * r, sin(angle) * r)
            }
        }
    }
    // One Path is reused for every shard on every frame to avoid allocating during draw.
    val shardPathScratch = remember { Path() }
    ParticleCanvas(
        shards,
        SHATTER_CONFIG,
        onFinished,
        { p ->
            val shardIdx = p.index.coerceIn(0, shardPaths.lastIndex)
            // shardIdx has been clamped to the outline list, so if SHARD_COUNT ever exceeds the 12
            // outlines, the extra shards reuse the last one instead of throwing.
            val vertices = shardPaths[shardIdx]
            val cx = p.x * size.width
            val cy = p.y * size.height
            withTransform({
                rotate(p.rotation, pivot = Offset(cx, cy))
            }) {
                // rewind clears the previous shard's contour; without it each drawPath would also
                // paint every earlier shard of the frame.
                shardPathScratch.rewind()
                // Unit-circle offsets are scaled by p.size and shifted to the particle centre. The
                // first vertex starts the contour and close joins the last one back to it.
                vertices.forEachIndexed { vi, offset ->
                    val vx = cx + offset.x * p.size
                    val vy = cy + offset.y * p.size
                    if (vi == 0) shardPathScratch.moveTo(vx, vy) else shardPathScratch.lineTo(vx, vy)
                }
                shardPathScratch.close()
                drawPath(
                    path = shardPathScratch,
                    color = p.colour.copy(alpha = p.life * p.colour.alpha),
                )
            }
        },
        Modifier.fillMaxSize(),
    )
}

/**
 * FIRE — a row of flame particles rises, shifting from yellow through
 * orange and red to grey as they shrink and fade.
 */
@Composable
fun FireEffect(onFinished: () -> Unit) {
    val particles = remember { fireParticles() }
    ParticleCanvas(
        particles,
        FIRE_CONFIG,
        onFinished,
        { p ->
            val t = p.life
            // Colour is chosen by remaining life, for example life 0.5 draws orange. Alpha and
            // radius also shrink with life, so a flame at life 0.2 is red, 20% opaque and 60% of
            // its size.
            val flame = fireColourFor(t)
            val alpha = t.coerceIn(0f, 1f)
            val flicker = 0.5f + 0.5f * t // shrinks as it burns out
            drawCircle(
                color = flame.copy(alpha = alpha),
                radius = p.size * flicker,
                center = Offset(p.x * size.width, p.y * size.height),
            )
        },
        Modifier.fillMaxSize(),
    )
}

/**
 * PRISMATIC_SWEEP — a rainbow band sweeps across the row, then narrows
 * and brightens before finishing.
 */
@Composable
fun PrismaticSweepEffect(onFinished: () -> Unit) {
    val sweepPhase = remember { Animatable(0f) }
    val fadeAlpha = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        // The sweep runs in a child coroutine so the parent can wait in parallel.
        launch { sweepPhase.animateTo(1f, tween(400)) }
        // Waiting the same 400 ms as the sweep makes the fade start exactly as the band leaves the
        // right edge; the whole effect ends after about 1.2 s.
        delay(400)
        fadeAlpha.animateTo(0f, tween(800))
        onFinished()
    }
    Canvas(modifier = Modifier.fillMaxSize()) {
        // fadeAlpha at 1 gives a band 95% of the row height; at 0 it narrows to 5%.
        val bandHeight = size.height * (0.05f + 0.9f * fadeAlpha.value)
        val yMid = size.height / 2f
        // As fadeAlpha falls from 1 to 0, opacity rises from 0.3 to 0.8, which is why the band
        // brightens while it narrows.
        val overallAlpha = 0.3f + 0.5f * (1f - fadeAlpha.value)

        val gradient = Brush.linearGradient(
            colors = RAINBOW.map { it.copy(alpha = overallAlpha) },
            start = Offset(0f, yMid - bandHeight / 2f),
            end = Offset(0f, yMid + bandHeight / 2f),
        )
        // Sweep position: from fully off the left edge to fully off the right edge
        val bandWidth = size.width * 0.4f
        // Phase 0 puts the band's right edge at x = 0 and phase 1 puts its left edge at the full
        // width. On a 1000 px row with a 400 px band, phase 0.5 gives 0.5 × 1400 − 400 = 300.
        val sweepX = sweepPhase.value * (size.width + bandWidth) - bandWidth
        drawRect(
            brush = gradient,
            topLeft = Offset(sweepX, yMid - bandHeight / 2f),
            size = Size(bandWidth, bandHeight),
        )
    }
}

/**
 * LENS_FLARE — a soft white glow with a horizontal streak and a trail of
 * coloured ghosts. 300 ms in, 600 ms hold, 300 ms out.
 */
@Composable
fun LensFlareEffect(onFinished: () -> Unit) {
    val flare = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        flare.animateTo(1f, tween(300))
        delay(600)
        flare.animateTo(0f, tween(300))
        onFinished()
    }
    Canvas(modifier = Modifier.fillMaxSize()) {
        val t = flare.value
        // Skips all drawing before the fade-in starts and after the fade-out ends, when the flare
        // would be invisible anyway.
        if (t <= 0f) return@Canvas
        // The glow sits left of and above centre; the ghosts are laid out along the line from here
        // toward the point at 70% width and 60% height.
        val cx = size.width * 0.3f
        val cy = size.height * 0.4f

        // Radial glow
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = t * FLARE_CORE_PEAK_ALPHA), Color.Transparent),
                center = Offset(cx, cy),
                radius = size.maxDimension * 0.3f,
            ),
            radius = size.maxDimension * 0.3f,
            center = Offset(cx, cy),
        )

        // Horizontal streak across the full width
        drawLine(
            color = Color.White.copy(alpha = t * 0.2f),
            start = Offset(0f, cy),
            end = Offset(size.width, cy),
            strokeWidth = 2f + 4f * t,
        )

        // Coloured ghosts along the flare axis
        val subFlareColours = FLARE_COLOURS
        // With five colours the fractions are 1/6 to 5/6, so no ghost lands on the glow centre or
        // on the far end point.
        subFlareColours.forEachIndexed { i, c ->
            val fraction = (i + 1f) / (subFlareColours.size + 1f)
            val ox = cx + (size.width * 0.7f - cx) * fraction
            val oy = cy + (size.height * 0.6f - cy) * fraction
            // Radii grow by 8 per ghost, from 10 up to 42, and all of them scale with t so they
            // appear and vanish with the flare.
            val r = 10 + i * 8f
            drawCircle(color = c.copy(alpha = c.alpha * t), radius = r * t, center = Offset(ox, oy))
        }
    }
}

/**
 * INK_DISSOLVE — a brief dark dissolve overlay on the completed row.
 */
@Composable
fun InkDissolveEffect(onFinished: () -> Unit) {
    val fade = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Peaks at 0.6 rather than 1, so the row stays partly visible under the overlay; the total
        // run is about 600 ms.
        fade.animateTo(0.6f, tween(300))
        fade.animateTo(0f, tween(300))
        onFinished()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                // The alpha argument scales the colour's own alpha, so the overlay never exceeds
                // 0.6 opacity.
                drawRect(INK_OVERLAY, alpha = fade.value)
            },
    )
}

// ──────────────────────────────────────────────────────────────────────
// Particle builders
// ──────────────────────────────────────────────────────────────────────

private const val SPARK_COUNT = 22
/**
 * Seeding from nanoTime gives a different burst each time. Every spark starts at the centre (0.5,
 * 0.5), so direction comes only from the velocity.
 */
private fun sparkParticles(tint: Color): List<Particle> {
    val rng = Random(System.nanoTime())
    return MutableList(SPARK_COUNT) {
        // A full-circle angle and a speed of 0.15 to 0.5 spread the sparks evenly in all
        // directions at varied distances.
        val angle = rng.nextFloat() * 2f * PI.toFloat()
        val speed = 0.15f + rng.nextFloat() * 0.35f
        Particle(
            x = 0.5f,
            y = 0.5f,
            vx = cos(angle) * speed,
            vy = sin(angle) * speed,
            size = 3f + rng.nextFloat() * 4f,
            life = 1f,
            colour = tint.copy(alpha = 0.7f + rng.nextFloat() * 0.3f),
        )
    }
}
private val SPARK_CONFIG = ParticleConfig(0.0015f, 0.0007f)

// ── MiniConfetti ─────────────────────────────────────────────────────
private const val CONFETTI_COUNT = 10
private val CONFETTI_COLOURS = listOf(
    Color(0xFFFF6B6B), // red
    Color(0xFF51CF66), // green
    Color(0xFF4A9EFF), // blue
    Color(0xFFFFA94D), // orange
    Color(0xFFCC5DE8), // purple
)
private val CONFETTI_CONFIG = ParticleConfig(0.001f, 0.0006f)

private fun confettiParticles(): List<Particle> {
    val rng = Random(System.nanoTime())
    return MutableList(CONFETTI_COUNT) {
        // Angles span −π/2 ± 0.3π, meaning −0.8π to −0.2π. sin is negative across that whole
        // range, so vy always points toward smaller y, which is up in Compose coordinates.
        val angle = -PI.toFloat() / 2f + (rng.nextFloat() - 0.5f) * PI.toFloat() * 0.6f
        val speed = 0.2f + rng.nextFloat() * 0.3f
        Particle(
            x = 0.4f + rng.nextFloat() * 0.2f,
            y = 0.5f,
            vx = cos(angle) * speed,
            vy = sin(angle) * speed,
            size = 4f + rng.nextFloat() * 3f,
            life = 1f,
            colour = CONFETTI_COLOURS[rng.nextInt(CONFETTI_COLOURS.size)],
            rotation = rng.nextFloat() * 360f,
            rotationSpeed = (rng.nextFloat() - 0.5f) * 0.6f,
        )
    }
}

// ── Shatter ──────────────────────────────────────────────────────────
private const val SHARD_COUNT = 12
private val SHATTER_GREY = Color(0xFF888888)
private val SHATTER_CONFIG = ParticleConfig(0.002f, 0.0005f)

private fun shatterParticles(): List<Particle> {
    val rng = Random(System.nanoTime())
    // index = i ties each shard to outline i, so with twelve shards every outline is used exactly
    // once.
    return MutableList(SHARD_COUNT) { i ->
        val angle = rng.nextFloat() * 2f * PI.toFloat()
        val speed = 0.1f + rng.nextFloat() * 0.25f
        Particle(
            x = 0.2f + rng.nextFloat() * 0.6f,
            y = 0.2f + rng.nextFloat() * 0.6f,
            vx = cos(angle) * speed,
            vy = sin(angle) * speed,
            size = 8f + rng.nextFloat() * 10f,
            life = 1f,
            colour = SHATTER_GREY.copy(alpha = 0.6f + rng.nextFloat() * 0.4f),
            rotation = rng.nextFloat() * 360f,
            rotationSpeed = (rng.nextFloat() - 0.5f) * 0.4f,
            index = i,
        )
    }
}

// ── Fire ─────────────────────────────────────────────────────────────
private const val FLAME_COUNT = 30
private val FIRE_COLOURS = listOf(
    Color(0xFFFFE066), // bright yellow
    Color(0xFFFFA94D), // orange
    Color(0xFFFF6B6B), // red
    Color(0xFF868E96), // smoke grey
)

/** Flame colour for the remaining life: yellow → orange → red → grey. */
private fun fireColourFor(life: Float): Color = when {
    // Comparisons are strict, so exactly 0.66 already counts as orange and exactly 0.1 draws grey.
    life > 0.66f -> FIRE_COLOURS[0]
    life > 0.33f -> FIRE_COLOURS[1]
    life > 0.1f -> FIRE_COLOURS[2]
    else -> FIRE_COLOURS[3]
}

private fun fireParticles(): List<Particle> {
    val rng = Random(System.nanoTime())
    // xFraction steps by 1/30 from 0 to 29/30, lining the flames evenly across the row without any
    // starting at the right edge.
    return MutableList(FLAME_COUNT) { i ->
        val xFraction = i.toFloat() / FLAME_COUNT
        // vx is always positive, between 0.01 and 0.03, and vy always negative, between −0.05 and
        // −0.2, so every flame drifts right and rises; the colour field is unused because the draw
        // lambda picks colour from life.
        Particle(
            x = xFraction,
            y = 0.5f + (rng.nextFloat() - 0.5f) * 0.4f,
            vx = rng.nextFloat() * 0.02f + 0.01f,
            vy = -(0.05f + rng.nextFloat() * 0.15f),
            size = 4f + rng.nextFloat() * 5f,
            life = 1f,
            colour = FIRE_COLOURS[0],
        )
    }
}
private val FIRE_CONFIG = ParticleConfig(0f, 0.0008f)

// ── Prismatic ────────────────────────────────────────────────────────
private val RAINBOW = listOf(
    Color(0xFFFF0000), Color(0xFFFF7F00), Color(0xFFFFFF00),
    Color(0xFF00FF00), Color(0xFF0000FF), Color(0xFF4B0082), Color(0xFF9400D3),
)

// ── Lens flare ───────────────────────────────────────────────────────
private const val FLARE_CORE_PEAK_ALPHA = 0.18f
private val FLARE_COLOURS = listOf(
    Color(0x44FF6B6B), Color(0x444A9EFF), Color(0x4451CF66),
    Color(0x44CC5DE8), Color(0x44FFE066),
)

// ── Ink dissolve ─────────────────────────────────────────────────────
private val INK_OVERLAY = Color(0xFF1A1A2E)

// ── Tick ─────────────────────────────────────────────────────────────
private val TICK_GREEN = Color(0xFF51CF66)
