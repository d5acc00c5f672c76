package me.raltatia.dojo2daily.ui.daily

/** Compose test tags for the sync health dot and its warning glyphs. */
object SyncDotTags {
    /**
     * Tests look rows up by these exact strings; renaming one breaks them.
     */
    const val DOT = "sync-dot"
    const val STALLED_GLYPH = "sync-dot-stalled-glyph"
    const val FAILED_GLYPH = "sync-dot-failed-glyph"
}
