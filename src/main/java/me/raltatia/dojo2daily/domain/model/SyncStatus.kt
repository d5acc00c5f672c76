package me.raltatia.dojo2daily.domain.model

/**
 * Sync-Status.
 *
 * - [Synced]: keine ausstehenden Änderungen.
 * - [Pending]: [Pending.count] ausstehende Änderungen.
 * - [Failed]: [Failed.count] fehlgeschlagene Änderungen.
 * - [Stalled]: blockierte Änderung [Stalled.opId] mit [Stalled.retries] Versuchen.
 */
sealed interface SyncStatus {
    data object Synced : SyncStatus
    data class Pending(val count: Int) : SyncStatus {
        /**
         * Pending(0) throws IllegalArgumentException, so zero pending changes have to be expressed
         * as Synced.
         */
        init { require(count >= 1) { "Pending count must be >= 1" } }
    }
    data class Failed(val count: Int) : SyncStatus {
        init { require(count >= 1) { "Failed count must be >= 1" } }
    }
    data class Stalled(
        val label: String,
        val blockedCount: Int,
        val retries: Int,
        val opId: String,
    ) : SyncStatus {
        /**
         * Only retries is checked here; blockedCount may be zero.
         */
        init { require(retries >= 1) { "Stalled retries must be >= 1" } }
    }
}
