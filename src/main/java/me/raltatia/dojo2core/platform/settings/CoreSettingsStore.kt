package me.raltatia.dojo2core.platform.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.kernel.settings.SettingsRepository
import me.raltatia.dojo2core.kernel.state.MotionLevel

/**
 * DataStore-backed [SettingsRepository]. Takes the [DataStore] by
 * constructor, so production and tests can each pass their own instance.
 *
 * Read IO failures (corrupt file / IO error) are logged and degrade to
 * emptyPreferences(): corruption becomes "no settings" instead of crashing
 * the app. Other read errors are rethrown.
 *
 * A persisted-but-unparseable value in the motion key is logged as a warning
 * and treated as unset (follow the OS default). Absent keys stay quiet.
 *
 * Write failures are logged and returned as a failed [Result];
 * cancellation is rethrown.
 */
class CoreSettingsStore(
    private val dataStore: DataStore<Preferences>,
    private val logger: DojoLogger? = null,
) : SettingsRepository {

    private fun logger(): DojoLogger = logger ?: DojoLogger.default

    private val serverUrlKey = stringPreferencesKey("server_url")
    private val apiKeyKey = stringPreferencesKey("api_key")
    /**
     * Stored as the enum name, so renaming a MotionLevel entry makes old values unparseable; they
     * then warn and read as unset.
     */
    private val motionLevelKey = stringPreferencesKey("motion_level")

    override val settings: Flow<CoreSettings> = dataStore.data
        .catch { ex ->
            if (ex is IOException) {
                logger().error(TAG, "Failed to read settings — degrading to defaults", ex)
                // Placed before map, so only read errors reach here, and the empty preferences map
                // to CoreSettings with every field null.
                emit(emptyPreferences())
            } else {
                // Non-IO errors propagate to the collector instead of being masked as empty
                // settings.
                throw ex
            }
        }
        .map { prefs ->
            CoreSettings(
                serverUrl = prefs[serverUrlKey],
                apiKey = prefs[apiKeyKey],
                motionLevel = prefs[motionLevelKey]
                    ?.let { raw ->
                        MotionLevel.entries.firstOrNull { it.name == raw }
                            ?: logger().warn(
                                TAG,
                                "Unknown motion level '$raw' — following the OS default",
                            ).let { null }
                    },
            )
        }

    override suspend fun saveServerUrl(url: String): Result<Unit> = safeWrite("persist server URL") {
        dataStore.edit { it[serverUrlKey] = url }
    }

    override suspend fun saveApiKey(key: String): Result<Unit> = safeWrite("persist API key") {
        dataStore.edit { it[apiKeyKey] = key }
    }

    override suspend fun clearApiKey(): Result<Unit> = safeWrite("clear API key") {
        // Removing the key makes apiKey read back as null.
        dataStore.edit { it.remove(apiKeyKey) }
    }

    override suspend fun saveMotionLevel(level: MotionLevel): Result<Unit> =
        safeWrite("persist motion level") {
            dataStore.edit { it[motionLevelKey] = level.name }
        }

    // CancellationException must rethrow: structured concurrency depends on it.
    private inline fun safeWrite(action: String, block: () -> Unit): Result<Unit> {
        val log = logger()
        // Being inline lets the block call the suspending edit although safeWrite itself does not
        // suspend.
        return try {
            block()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.error(TAG, "Failed to $action", e)
            Result.failure(e)
        }
    }

    private companion object {
        private const val TAG = "SettingsStore"
    }
}
