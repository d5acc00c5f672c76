/*
 * Snapshot of the server baseline, its tag, the pending draft and any conflict message.
 */
package me.raltatia.dojo2core.sync

import me.raltatia.dojo2core.kernel.sync.ETag

data class EditorState<T>(
    val baseline: T,
    val etag: ETag,
    val draft: T,
    val conflictNotice: String? = null,
)
