package me.raltatia.dojo2core.syncroom

import me.raltatia.dojo2core.kernel.sync.ReadOutcome

/**
 * Reads one document from the server.
 *
 * Reports the kernel's typed [ReadOutcome], so callers can tell an HTTP status from a
 * transport failure.
 */
public interface DocumentFetcher<in K : Any, out Doc : Any> {

    /** Fetches the document identified by [key]; failures are part of the outcome. */
    public suspend fun fetch(key: K): ReadOutcome<Doc>
}
