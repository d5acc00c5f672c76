package me.raltatia.dojo2daily.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.platform.settings.coreSettingsDataStore
import me.raltatia.dojo2daily.DojoDailyApp
import me.raltatia.dojo2daily.data.sync.SyncScheduler
import me.raltatia.dojo2daily.di.AppContainer
import org.robolectric.shadows.ShadowLooper
import stubs.RitualStubServer

/**
 * The app as it starts (DojoDailyApp and its AppContainer) against the stand-in server, with
 * WorkManager's test driver running the app's worker factory.
 */
class AppHarness {
    val app: DojoDailyApp = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container
    val server = RitualStubServer(KEY)
    val url: String = server.start()

    init {
        val context: Context = app
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setWorkerFactory(container.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
        runBlocking {
            // The settings DataStore is one per process, so a test starts from empty settings.
            coreSettingsDataStore(app).edit { it.clear() }
            container.settingsStore.saveServerUrl(url)
            container.settingsStore.saveApiKey(KEY)
        }
    }

    fun workInfos(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.WORK_NAME).get()

    /** Runs the queued sync as WorkManager would once connected, and waits for it to settle. */
    fun drain(): WorkInfo.State {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val info = workInfos().lastOrNull() ?: error("no sync scheduled")
        driver.setAllConstraintsMet(info.id)
        driver.setInitialDelayMet(info.id)
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val state = WorkManager.getInstance(app).getWorkInfoById(info.id).get()!!
            if (state.state.isFinished || (state.state == WorkInfo.State.ENQUEUED && state.runAttemptCount > info.runAttemptCount)) {
                return state.state
            }
            Thread.sleep(20)
        }
        error("sync did not settle")
    }

    fun close() {
        server.shutdown()
        container.database.close()
    }

    companion object {
        const val KEY = "test-key"
    }
}
