/*
 * Keeps at most one reflect draft as a JSON string in Preferences DataStore and exposes it as a
 * flow of decoded drafts. Reads go from dataStore.data through IO-error recovery and decoding into
 * draft, and observeFor and restoreFor then filter that flow by date. saveDraft and clearDraft
 * write the same key. Self-heal clears run on cleanupScope rather than in the collector's own
 * coroutine.
 */
package me.raltatia.dojo2daily.data.reflect

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import me.raltatia.dojo2core.kernel.log.DojoLogger

/**
 * [ReflectDraftStore] backed by one JSON-serialized reflect draft stored under a single
 * DataStore string key ([draftKey]).
 *
 * A corrupt/unparseable blob self-heals to "no draft" by clearing the stored entry.
 *
 * Freshness: every read path keys off the blob's stamped `date`; a stale cross-date
 * draft is cleared on observe AND on restore, so an old-day draft can never leak into today's editor.
 */
class DataStoreReflectDraftStore(
    private val dataStore: DataStore<Preferences>,
    private val logger: DojoLogger? = null,
    private val cleanupScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) : ReflectDraftStore {

    private val draftKey = stringPreferencesKey("reflect_draft_json")

    /**
     * ignoreUnknownKeys lets a blob with fields that ReflectDraft lacks still decode, rather than
     * being treated as corrupt and cleared.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun logger(): DojoLogger = logger ?: DojoLogger.default

    /**
     * Runs the clear without suspending the caller; a failure is only logged, so reads keep
     * yielding null while the bad entry stays stored.
     */
    private fun launchSelfHealClear() {
        cleanupScope.launch {
            try {
                clearDraft()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger().error("ReflectDraftStore", "Reflect draft self-heal clear failed — leaving corrupt entry", e)
            }
        }
    }

    val draft: Flow<ReflectDraft?> = dataStore.data
        .catch { e ->
            if (e is IOException) {
                logger().error("ReflectDraftStore", "Failed to read reflect draft — degrading to empty", e)
                // With empty preferences the map below finds no key and yields null, so a read
                // failure looks like no draft; other errors still propagate.
                emit(emptyPreferences())
            } else {
                throw e
            }
        }
        .map { prefs ->
            val raw: String? = prefs[draftKey]
            if (raw != null) {
                try {
                    json.decodeFromString(ReflectDraft.serializer(), raw)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A corrupt blob self-heals to blank by clearing the unrecoverable
                    // draft from DataStore.
                    logger().error("ReflectDraftStore", "Failed to decode reflect draft — clearing corrupted data", e)
                    // Once the clear lands, DataStore emits again without the key, so the next
                    // value takes the else branch and no further clear is launched.
                    launchSelfHealClear()
                    null
                }
            } else {
                null
            }
        }

    override fun observeFor(date: String): Flow<ReflectDraft?> = draft.map { d ->
        if (d == null) {
            null
        } else if (d.date != date) {
            logger().warn("ReflectDraftStore", "Stale reflect draft for ${d.date} (today $date) — clearing")
            // The clear makes draft re-emit null, so a collector may see null for the stale draft
            // and again after the removal.
            launchSelfHealClear()
            null
        } else {
            d
        }
    }

    override suspend fun restoreFor(date: String): ReflectDraft? {
        // Takes only the current snapshot; a corrupt blob already yields null here and schedules
        // its own clear.
        val d = draft.first() ?: return null
        if (d.date != date) {
            logger().warn("ReflectDraftStore", "Stale reflect draft for ${d.date} (today $date) — clearing")
            // Unlike observeFor, the clear is awaited, so it finishes before null is returned, and
            // a failed edit is thrown to the caller.
            clearDraft()
            return null
        }
        return d
    }

    override suspend fun saveDraft(draft: ReflectDraft) {
        try {
            val encoded = json.encodeToString(ReflectDraft.serializer(), draft)
            // Overwrites any earlier draft whole, whatever its date, because all drafts share the
            // one key.
            dataStore.edit { prefs -> prefs[draftKey] = encoded }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger().error("ReflectDraftStore", "Failed to save reflect draft", e)
            // Logged and rethrown so the caller learns the draft was not kept; cancellation skips
            // the log.
            throw e
        }
    }

    override suspend fun clearDraft() {
        try {
            dataStore.edit { it.remove(draftKey) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger().error("ReflectDraftStore", "Failed to clear reflect draft", e)
            throw e
        }
    }
}
