/*
 * Checks what completing a block shows at each motion level, and checks the effect roller and
 * particle stepping directly. The UI tests save a motion level, seed two blocks, and complete one
 * with the compose clock frozen so the effect can be inspected. The roller test runs a seeded
 * roller over a DataStore-backed legendary cooldown store. It then rebuilds the store to show that
 * the last legendary time survives a restart.
 */
package me.raltatia.dojo2daily.ui.effects

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2daily.data.effects.DataStoreLegendaryCooldownStore
import me.raltatia.dojo2daily.data.effects.effectStateDataStore
import me.raltatia.dojo2daily.domain.effects.EFFECTS
import me.raltatia.dojo2daily.domain.effects.EffectRoller
import me.raltatia.dojo2daily.domain.effects.EffectTier
import me.raltatia.dojo2daily.testing.AppUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectsTest : AppUi() {
    private val write = "blk-0000a001"

    /** Swipes [id] complete with the clock held, so a short effect is still on screen after. */
    private fun swipeComplete(id: String) {
        awaitTag("timeline-block-$id")
        compose.waitForIdle()
        // Freezing the clock and advancing a single frame lets the effect compose without running
        // to its end.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("timeline-block-$id").performTouchInput { swipeRight() }
        compose.mainClock.advanceTimeByFrame()
    }

    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun completeWithMotion(level: MotionLevel) {
        // The motion level is saved before seeding, so the dashboard is built with that level.
        runBlocking { harness.container.settingsStore.saveMotionLevel(level) }
        harness.seedRitual(blocks = listOf("Write report" to write, "Read" to "blk-0000a002"))
        swipeComplete(write)
    }

    @Test
    fun `completing a block at full motion shows an effect`() {
        completeWithMotion(MotionLevel.FULL)
        assertTrue(shown(EffectTags.OVERLAY))
    }

    @Test
    fun `completing a block at minimal motion shows the flash, and at off nothing`() {
        completeWithMotion(MotionLevel.MINIMAL)
        assertTrue(shown(EffectTags.MINIMAL_ACK))
        assertEquals(false, shown(EffectTags.OVERLAY))
        // The clock is released so the flash can finish before the next completion is checked.
        compose.mainClock.autoAdvance = true
        runBlocking { harness.container.settingsStore.saveMotionLevel(MotionLevel.OFF) }
        compose.waitUntil(10_000) { !shown(EffectTags.MINIMAL_ACK) }
        compose.waitForIdle()
        swipeComplete("blk-0000a002")
        assertEquals(false, shown(EffectTags.MINIMAL_ACK) || shown(EffectTags.OVERLAY))
    }

    @Test
    fun `the roll gives the last block no common effect, no effect twice running, and one legendary per cooldown kept across a restart`() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        var now = 1_000_000L
        val store = DataStoreLegendaryCooldownStore(effectStateDataStore(context))
        runBlocking { store.prime() }
        // The store's functions serve as the cooldown read and write, and the time source is the
        // mutable now. Because now never moves here, a cooldown started in this run never ends
        // within it.
        val roller = EffectRoller(store::lastLegendaryMs, store::recordLegendaryMs, { now }, Random(7)) {}
        // Even indices roll as the last block, so the first assertion checks only those rolls.
        val rolls = List(300) { roller.roll(isLastBlock = it % 2 == 0) }
        assertTrue(rolls.filterIndexed { i, _ -> i % 2 == 0 }.none { it.tier == EffectTier.COMMON })
        val sizes = EFFECTS.groupingBy { it.tier }.eachCount()
        // A repeat id is allowed only for a tier with a single effect, where no other choice
        // exists.
        rolls.zipWithNext().forEach { (a, b) -> if (a.tier == b.tier && sizes.getValue(a.tier) > 1) assertNotEquals(a.id, b.id) }
        // 300 rolls at a fixed time must yield exactly one legendary, because the first one starts
        // the cooldown.
        assertEquals(1, rolls.count { it.tier == EffectTier.LEGENDARY })

        // The write is asynchronous, so a fresh store is primed repeatedly until it reads back the
        // recorded time.
        compose.waitUntil(5_000) { runBlocking { DataStoreLegendaryCooldownStore(effectStateDataStore(context)).also { it.prime() }.lastLegendaryMs() } == now }
        val restarted = DataStoreLegendaryCooldownStore(effectStateDataStore(context))
        runBlocking { restarted.prime() }
        val afterRestart = EffectRoller(restarted::lastLegendaryMs, restarted::recordLegendaryMs, { now }, Random(11)) {}
        assertTrue(List(200) { afterRestart.roll(true) }.none { it.tier == EffectTier.LEGENDARY })
        // Adds eight days in milliseconds, 8 × 24 × 3600 × 1000 = 691,200,000, so the cooldown
        // must be over by then.
        now += 8L * 24 * 3600 * 1000
        assertTrue(List(200) { afterRestart.roll(true) }.any { it.tier == EffectTier.LEGENDARY })
    }

    @Test
    fun `particles move with gravity and are retired when their life ends`() {
        // Life decays by 0.0005 per unit of the step argument. If the step scales linearly, 1000
        // leaves about half the life and a further 2000 would pass zero.
        val config = ParticleConfig(gravity = 0.001f, lifeDecay = 0.5f / 1000f)
        val particle = Particle(x = 0f, y = 0f, vx = 300f, vy = 0f, size = 4f, life = 1f, colour = Color.Red)
        assertTrue(stepParticles(listOf(particle), 1000f, config))
        assertTrue(particle.x > 0f && particle.vy > 0f && particle.life < 1f)
        stepParticles(listOf(particle), 2000f, config)
        // Exactly 0f after overshooting means life is expected to stop at zero, and the next step
        // then reports no live particles.
        assertEquals(0f, particle.life)
        assertEquals(false, stepParticles(listOf(particle), 16f, config))
    }
}
