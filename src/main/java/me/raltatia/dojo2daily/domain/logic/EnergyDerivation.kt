/*
 * Maps sleep quality and pain (null counts as 0) to red, yellow or green energy.
 */
package me.raltatia.dojo2daily.domain.logic

fun deriveEnergy(sleepQuality: String, pain: Int?): String {
    val p = pain ?: 0
    return when (sleepQuality) {
        "poor" -> "red"
        "fair" -> if (p > 5) "red" else "yellow"
        "good" -> if (p > 3) "yellow" else "green"
        else -> "yellow"
    }
}
