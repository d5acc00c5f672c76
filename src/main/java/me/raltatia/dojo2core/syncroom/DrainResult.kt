package me.raltatia.dojo2core.syncroom

/**
 * Outcome of draining the outbox.
 */
public sealed interface DrainResult {
    /** The outbox is empty. */
    public data object Drained : DrainResult

    /** At least one operation stays in the outbox for a later retry. */
    public data object Retry : DrainResult
}
