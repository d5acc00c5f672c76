package me.raltatia.dojo2daily.ui.daily

import me.raltatia.dojo2daily.domain.logic.deriveEnergy
import me.raltatia.dojo2daily.domain.model.KagamiCheckin

/**
 * Pure state holder for the check-in form. Not a ViewModel or Compose state — it is
 * immutable, and every update returns a new copy.
 *
 * Energy auto-derivation plugs in here: when sleep quality or pain changes, energy is
 * derived unless the user has explicitly overridden it.
 */
data class DailyFormState(
    val sleepQuality: String? = null,
    val sleepHours: Double = 7.0,
    val pain: Int? = null,
    val painExpanded: Boolean = false,
    val energy: String? = null,
    val energyOverridden: Boolean = false,
) {
    /** Sets sleep quality; re-derives energy if the user hasn't overridden it. */
    fun withSleepQuality(quality: String): DailyFormState {
        val next = copy(sleepQuality = quality)
        return if (next.energyOverridden) next
        else next.copy(energy = deriveEnergy(quality, next.pain))
    }

    /**
     * Hours are clamped to 0..16, so 20.5 is stored as 16.0.
     */
    fun withSleepHours(hours: Double): DailyFormState =
        copy(sleepHours = hours.coerceIn(0.0, 16.0))

    /** Sets pain level (null resets to "not logged"); re-derives energy if not overridden. */
    fun withPain(level: Int?): DailyFormState {
        // Out-of-range levels are clamped, so 12 becomes 10 and -1 becomes 0; null stays null,
        // meaning not logged.
        val clamped = level?.coerceIn(0, 10)
        val next = copy(pain = clamped)
        // Energy is only derived once sleep quality is set; changing pain alone leaves energy
        // unchanged.
        return if (!next.energyOverridden && next.sleepQuality != null)
            next.copy(energy = deriveEnergy(next.sleepQuality, clamped))
        else next
    }

    fun togglePain(): DailyFormState = copy(painExpanded = !painExpanded)

    /** Explicit energy choice — locks auto-derivation for the rest of this form session. */
    fun withEnergy(level: String): DailyFormState =
        copy(energy = level, energyOverridden = true)

    /**
     * A missing sleep quality is submitted as "fair"; energy stays null unless chosen or derived.
     */
    fun toKagamiCheckin(): KagamiCheckin = KagamiCheckin(
        sleepQuality = sleepQuality ?: "fair",
        sleepHours = sleepHours,
        pain = pain,
        energy = energy,
    )
}
