/*
 * Keeps a local draft of one remote resource and saves it with the entity tag from the last fetch,
 * so the server can reject writes based on stale data. load() must run first: until it fills the
 * state, editDraft() and save() do nothing. Fetches and saves run on the given dispatcher. On a
 * conflict, the server copy becomes the new baseline while the draft is kept for the user to
 * review.
 */
package me.raltatia.dojo2core.sync

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.ConflictResource
import me.raltatia.dojo2core.kernel.sync.SaveOutcome

class ConflictSafeEditor<T>(
    private val resource: ConflictResource<T>,
    private val dispatcher: CoroutineDispatcher,
    private val logger: DojoLogger = DojoLogger.default,
) {
    companion object {
        private const val TAG = "ConflictSafeEditor"
    }

    @Volatile
    private var _state: EditorState<T>? = null

    val state: EditorState<T>?
        get() = _state

    suspend fun load() {
        // A null fetch leaves any earlier state as it was. Otherwise the pair's first value seeds
        // both baseline and draft, so a fresh load has nothing to save.
        val fetched = withContext(dispatcher) { resource.fetch() } ?: return
        _state = EditorState(baseline = fetched.first, etag = fetched.second, draft = fetched.first)
    }

    fun editDraft(transform: (T) -> T) {
        val current = _state ?: return
        _state = current.copy(draft = transform(current.draft))
    }

    suspend fun save(): EditorSaveResult {
        val current = _state ?: return EditorSaveResult.NoOp
        // Compared with equals, so an edit that yields a value equal to the baseline counts as no
        // change.
        if (current.draft == current.baseline) return EditorSaveResult.NoOp

        return when (val outcome = withContext(dispatcher) { resource.save(current.draft, current.etag) }) {
            is SaveOutcome.Success -> {
                // The saved draft becomes the baseline, so save() returns NoOp until the next
                // edit; an edit made while the save was in flight stays in the draft.
                _state = (_state ?: current).copy(baseline = current.draft, etag = outcome.newEtag, conflictNotice = null)
                EditorSaveResult.Saved
            }

            is SaveOutcome.Conflict -> handleConflict(current)

            is SaveOutcome.PreconditionRequired -> {
                val message = "Save rejected (428) — missing If-Match; this is a client bug"
                logger.error(TAG, message)
                EditorSaveResult.HardFailure(message)
            }

            is SaveOutcome.ServerError -> {
                logger.error(TAG, "Save rejected (${outcome.httpCode}): ${outcome.message}")
                // The state is left untouched on these errors, so a later save() resends the same
                // draft and tag.
                EditorSaveResult.Failed(outcome.message)
            }

            is SaveOutcome.NetworkError -> {
                logger.warn(TAG, "Save failed: ${outcome.message}")
                EditorSaveResult.Failed(outcome.message)
            }
        }
    }

    private suspend fun handleConflict(stale: EditorState<T>): EditorSaveResult {
        val fetched = withContext(dispatcher) { resource.fetch() }
        return if (fetched != null) {
            logger.warn(TAG, "Save conflict — refetched and preserved the pending draft")
            // Only the baseline, etag and notice are replaced, so the next save() sends the kept
            // draft with the fresh tag.
            _state =
                (_state ?: stale).copy(
                    baseline = fetched.first,
                    etag = fetched.second,
                    conflictNotice = "Updated on server — review before saving again",
                )
            EditorSaveResult.Conflict
        } else {
            val message = "Save conflict but the resource no longer exists on the server"
            logger.error(TAG, message)
            EditorSaveResult.Failed(message)
        }
    }
}
