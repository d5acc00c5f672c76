/*
 * Defines the settings store: a flow of current settings plus suspending writes. Each write
 * reports its success or failure as a Result<Unit>.
 */
package me.raltatia.dojo2core.kernel.settings

import kotlinx.coroutines.flow.Flow
import me.raltatia.dojo2core.kernel.state.MotionLevel

interface SettingsRepository {
    val settings: Flow<CoreSettings>
    suspend fun saveServerUrl(url: String): Result<Unit>
    suspend fun saveApiKey(key: String): Result<Unit>
    suspend fun clearApiKey(): Result<Unit>
    suspend fun saveMotionLevel(level: MotionLevel): Result<Unit>
}
