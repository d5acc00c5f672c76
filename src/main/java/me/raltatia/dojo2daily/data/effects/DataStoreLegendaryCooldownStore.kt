package me.raltatia.dojo2daily.data.effects

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import me.raltatia.dojo2core.kernel.log.DojoLogger

private const val TAG = "LegendaryCooldownStore"

/**
 * DataStore-backed [LegendaryCooldownStore].
 *
 * Reads + writes mirror into an in-memory cache for synchronous reads;
 * the writes are dispatched on [scope] so [recordLegendaryMs] returns
 * immediately from a synchronous caller's perspective.
 *
 * [logger] is optional; when it is null the lookup falls through to
 * [DojoLogger.default].
 */
class DataStoreLegendaryCooldownStore(
    private val dataStore: DataStore<Preferences>,
    private val logger: DojoLogger? = null,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) : LegendaryCooldownStore {

    private fun logger(): DojoLogger = logger ?: DojoLogger.default

    /**
     * Written from scope's threads and from callers' threads; volatile makes each write visible to
     * later reads on other threads.
     */
    @Volatile
    private var cached: Long = 0L

    /**
     * Renaming this key leaves previously persisted timestamps unread.
     */
    private val key = longPreferencesKey("last_legendary_ms")

    init {
        // Prime the cache in the background so synchronous reads after
        // a cold start can see the persisted value without a suspend.
        scope.launch { primeSafely() }
    }

    override fun lastLegendaryMs(): Long = cached

    override fun recordLegendaryMs(ms: Long) {
        // Set before the write is launched, so lastLegendaryMs returns the new value at once and
        // keeps it even if persisting fails.
        cached = ms
        scope.launch {
            try {
                dataStore.edit { it[key] = ms }
            } catch (e: CancellationException) {
                // Rethrown so cancelling scope stops the write instead of it being logged as a
                // persistence failure.
                throw e
            } catch (e: Exception) {
                logger().error(
                    TAG,
                    "Failed to persist legendary cooldown $ms — kept in memory only",
                    e,
                )
            }
        }
    }

    /**
     * Pulls the persisted value or the default-0 sentinel into
     * [cached], unless a value has already been recorded. Only the
     * first emission is awaited — the cache is not kept in sync with
     * live DataStore writes that bypass [recordLegendaryMs].
     *
     * An [IOException] from the read is logged via [DojoLogger.error]
     * and degrades to empty preferences; any other failure is rethrown.
     */
    suspend fun prime() {
        val persisted = dataStore.data
            .catch { e ->
                when (e) {
                    is IOException -> {
                        logger().error(
                            TAG,
                            "Failed to read legendary cooldown — degrading to cooldown off",
                            e,
                        )
                        // Empty preferences map to 0, so first() still completes and the cache
                        // keeps its default.
                        emit(emptyPreferences())
                    }
                    else -> throw e
                }
            }
            .map { it[key] ?: 0L }
            .first()
        // 0 doubles as "nothing recorded", so a value set by recordLegendaryMs while this read was
        // in flight is kept rather than overwritten by the older disk value.
        if (cached == 0L) cached = persisted
    }

    /**
     * Wraps [prime] so a non-cancellation failure does not propagate
     * out of the launched [scope] coroutine. The
     * [CancellationException] branch is re-thrown explicitly so
     * structured cancellation through [scope] keeps working.
     */
    private suspend fun primeSafely() {
        try {
            prime()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger().error(
                TAG,
                "Legendary cooldown prime failed — cooldown stays off until next write",
                e,
            )
        }
    }

}
