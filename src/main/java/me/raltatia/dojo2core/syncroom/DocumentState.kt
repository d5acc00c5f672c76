package me.raltatia.dojo2core.syncroom

import me.raltatia.dojo2core.kernel.sync.ReadOutcome

/**
 * UI state for one document room.
 */
public sealed interface DocumentState<out Doc> {

    /**
     * The refresh from the server failed.
     *
     * @property failure The failure that stopped the refresh.
     * @property cached  The last document served from the cache.
     */
    public data class Failed<out Doc>(
        val failure: ReadOutcome<*>,
        val cached: Doc?,
    ) : DocumentState<Doc>

    /**
     * A document is available.
     *
     * @property document The loaded document.
     * @property stale    `true` when the document may be out of date.
     */
    public data class Loaded<out Doc>(
        val document: Doc,
        val stale: Boolean,
    ) : DocumentState<Doc>

    /**
     * A server refresh is in flight.
     *
     * @property cached The last known document from the cache.
     */
    public data class Loading<out Doc>(val cached: Doc?) : DocumentState<Doc>
}
