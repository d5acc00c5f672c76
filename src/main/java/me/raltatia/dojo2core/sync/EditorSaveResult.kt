package me.raltatia.dojo2core.sync

/** What [ConflictSafeEditor.save] did. */
sealed interface EditorSaveResult {
    /** Nothing loaded, or the draft equals the baseline: no call was made. */
    data object NoOp : EditorSaveResult

    data object Saved : EditorSaveResult

    /** The server's copy changed; the draft is kept over the refetched baseline. */
    data object Conflict : EditorSaveResult

    /** The save failed and may succeed later. */
    data class Failed(val message: String) : EditorSaveResult

    /** The save can't succeed as sent. */
    data class HardFailure(val message: String) : EditorSaveResult
}
