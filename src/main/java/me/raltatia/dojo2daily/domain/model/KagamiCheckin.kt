/*
 * Carries one check-in of sleep, pain and energy; pain and energy may be left null.
 */
package me.raltatia.dojo2daily.domain.model

data class KagamiCheckin(
    val sleepQuality: String,   // SLEEP_POOR / SLEEP_FAIR / SLEEP_GOOD
    val sleepHours: Double,
    val pain: Int? = null,
    val energy: String? = null, // ENERGY_RED / ENERGY_YELLOW / ENERGY_GREEN
) {
    /**
     * Nothing here checks that sleepQuality or energy actually hold one of these strings.
     */
    companion object {
        const val SLEEP_POOR = "poor"
        const val SLEEP_FAIR = "fair"
        const val SLEEP_GOOD = "good"

        const val ENERGY_RED = "red"
        const val ENERGY_YELLOW = "yellow"
        const val ENERGY_GREEN = "green"
    }
}
