package me.raltatia.dojo2daily

import android.app.Application
import androidx.work.Configuration
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.platform.log.AndroidLogger
import me.raltatia.dojo2daily.data.sync.SyncScheduler
import me.raltatia.dojo2daily.di.AppContainer

private const val TAG = "DojoDailyApp"

/**
 * Application entry point. Builds the manual [AppContainer], supplies the WorkManager
 * [Configuration] with the container's worker factory, then schedules the startup drain.
 */
class DojoDailyApp : Application(), Configuration.Provider {
    /**
     * Only onCreate assigns this; other code can read it but never replace it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()

        // Install the Android logger as the default before anything logs.
        DojoLogger.default = AndroidLogger

        // Assigned before anything reads it, because the workManagerConfiguration getter reads
        // container, and reading a lateinit property before assignment throws.
        container = AppContainer(this)
        scheduleStartupDrain(container.syncScheduler, DojoLogger.default)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(container.workerFactory)
            .build()
}

/**
 * The **startup drain**: schedules a sync as soon as the app process starts so that any op a
 * previous process left queued is drained.
 */
fun scheduleStartupDrain(
    scheduler: SyncScheduler,
    logger: DojoLogger,
) {
    logger.info(
        TAG,
        "startup drain scheduled — draining any op left queued by a previous process " +
            "and running the DR-06 purge",
    )
    // Runs on every process start, whether or not anything is queued.
    scheduler.scheduleSync()
}
