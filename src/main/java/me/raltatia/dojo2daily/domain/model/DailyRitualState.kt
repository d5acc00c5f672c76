package me.raltatia.dojo2daily.domain.model

/**
 * UI-Zustand des Daily-Rituals.
 *
 * [Loading] trägt den letzten Cache-Wert (null, wenn keiner vorhanden ist).
 */
sealed interface DailyRitualState {
    /** Laden; [cached] ist der letzte Stand oder null. */
    data class Loading(val cached: DailyPrep?) : DailyRitualState
    /** Daten vorhanden; [stale] markiert veraltete Daten. */
    data class Cached(val data: DailyPrep, val stale: Boolean) : DailyRitualState
    /** Nichts zu zeigen. */
    data object Empty : DailyRitualState
    /** Fehler; ggf. mit altem Cache. */
    data class Error(val message: String, val cached: DailyPrep?) : DailyRitualState
}
