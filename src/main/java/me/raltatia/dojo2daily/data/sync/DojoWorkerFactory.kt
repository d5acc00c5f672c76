package me.raltatia.dojo2daily.data.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2daily.data.local.DojoDatabase
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.domain.model.SyncFailure

/**
 * Creates [SyncWorker]s with the dependencies they need; for any other worker class it returns
 * null.
 *
 * The [RitualApi] is supplied lazily through [ritualApiProvider].
 */
class DojoWorkerFactory(
  private val database: DojoDatabase,
  private val ritualApiProvider: () -> RitualApi?,
  private val failureNotifier: (SyncFailure) -> Unit = {},
  private val rebuildApi: suspend () -> RitualApi? = { null },
) : WorkerFactory() {

  override fun createWorker(
    appContext: Context,
    workerClassName: String,
    workerParameters: WorkerParameters,
  ): ListenableWorker? {
    // The name is read from the class itself, so moving or renaming SyncWorker keeps this match
    // valid.
    if (workerClassName == SyncWorker::class.java.name) {
      // Called on every creation, so each worker gets whatever api is parked at that moment,
      // possibly null.
      val api = ritualApiProvider()
      if (api == null) {
        // No parked api: the worker is expected to rebuild one through rebuildApi.
        DojoLogger.default.warn("DojoWorkerFactory", "SyncWorker requested with no parked RitualApi — will rebuild one from settings before draining")
      }
      return SyncWorker(
        appContext,
        workerParameters,
        database,
        api,
        failureNotifier = failureNotifier,
        rebuildApi = rebuildApi,
      )
    }
    // Null lets WorkManager fall back to its default creation for other worker classes.
    return null
  }
}
