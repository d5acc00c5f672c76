/*
 * Runs one energy-save request and reports any failure on the error stream, while success stays
 * silent. A non-2xx reply and a thrown exception are both logged before a message is emitted.
 */
package me.raltatia.dojo2daily.ui.daily

import java.util.concurrent.CancellationException

import retrofit2.Call

import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse

/** Runs the energy submit call and surfaces HTTP and transport failures. */
internal suspend fun DailyViewModel.submitEnergy(call: Call<WaypointsRebuildResponse>) {
    try {
        val resp = call.execute()
        // A reply that arrives but is not 2xx, such as 500, yields "Could not save energy level
        // (HTTP 500)".
        if (!resp.isSuccessful) {
            logger.error("DailyViewModel", "Energy submit failed: HTTP ${resp.code()}", null)
            _errorMessage.tryEmit("Could not save energy level (HTTP ${resp.code()})")
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed save.
        throw e
    } catch (e: Exception) {
        logger.error("DailyViewModel", "Energy submit failed", e)
        _errorMessage.tryEmit("Could not save energy level: ${e.message ?: "connection failed"}")
    }
}
