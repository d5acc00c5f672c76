package me.raltatia.dojo2daily.ui.effects

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Renders the effect chosen by [render].
 *
 * - [EffectRender.Full] – renders the effect matching its [EffectSpec].
 * - [EffectRender.Minimal] – always renders [MinimalAckEffect].
 *
 * @param render resolved render decision.
 * @param onFinished callback handed to the rendered effect.
 *
 * The effect is laid out at the **top-start** of its box.
 */
@Composable
fun EffectOverlay(render: EffectRender, onFinished: () -> Unit) {
    // Distinct test tags let tests tell a full effect apart from the minimal acknowledgement.
    when (render) {
        is EffectRender.Full -> Box(
            modifier = Modifier.testTag(EffectTags.OVERLAY),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only Glow passes a colour from the spec; the other full effects receive just
            // onFinished.
            when (val spec = render.spec) {
                is EffectSpec.Tick -> SatisfyingTickEffect(onFinished)
                is EffectSpec.Glow -> GlowFadeEffect(spec.colour, onFinished)
                is EffectSpec.Flare -> LensFlareEffect(onFinished)
                is EffectSpec.Ink -> InkDissolveEffect(onFinished)
                is EffectSpec.Prismatic -> PrismaticSweepEffect(onFinished)
                is EffectSpec.ParticleBurst ->
                    when (val kind = spec.kind) {
                        // Confetti, Fire and Shatter match by equality, while Seasonal and Spark
                        // are type checks because each carries a tint.
                        ParticleKind.Confetti -> MiniConfettiEffect(onFinished)
                        is ParticleKind.Seasonal -> SeasonalDefaultEffect(kind.tint, onFinished)
                        is ParticleKind.Spark -> SparkBurstEffect(kind.tint, onFinished)
                        ParticleKind.Fire -> FireEffect(onFinished)
                        ParticleKind.Shatter -> ShatterEffect(onFinished)
                    }
            }
        }
        is EffectRender.Minimal -> Box(
            modifier = Modifier.testTag(EffectTags.MINIMAL_ACK),
            contentAlignment = Alignment.TopStart,
        ) { MinimalAckEffect(render.colour, onFinished) }
    }
}
