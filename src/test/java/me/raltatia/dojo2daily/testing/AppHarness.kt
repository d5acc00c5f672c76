package me.raltatia.dojo2daily.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.datastore.preferences.core.edit
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2daily.data.remote.dto.BlockDefDto
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.KagamiCheckinDto
import me.raltatia.dojo2core.platform.settings.coreSettingsDataStore
import me.raltatia.dojo2daily.DojoDailyApp
import me.raltatia.dojo2daily.data.reflect.reflectDraftDataStore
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
            // The settings and draft DataStores are one per process, so a test starts from empty ones.
            coreSettingsDataStore(app).edit { it.clear() }
            app.reflectDraftDataStore().edit { it.clear() }
            container.settingsStore.saveServerUrl(url).getOrThrow()
            container.settingsStore.saveApiKey(KEY).getOrThrow()
            val saved = container.settingsStore.settings.first()
            check(saved.serverUrl == url && saved.apiKey == KEY) { "settings read back as $saved" }
        }
    }

    /** The API as the app builds it, for a test to prepare the server's day before the app starts. */
    val api by lazy { container.buildApi(url) { KEY } }

    /** Posts a finished morning ritual for today with [blocks] (label to block id). */
    fun seedRitual(mode: String = "structured", intention: String? = "Ship it", habits: List<String> = emptyList(), blocks: List<Pair<String, String>> = emptyList()) {
        val request = DailyCompleteRequest(
            dayMode = mode,
            kagami = KagamiCheckinDto("good", 7.5, 1, "green"),
            intention = intention,
            selectedHabits = habits,
            blocks = blocks.map { (label, id) -> BlockDefDto(activity = label, load = "medium", durationMin = 30, blockId = id) },
        )
        check(api.completeDailyRitual(request, LocalDate.now().toString()).execute().isSuccessful)
    }

    /** Posts the note of a day that holds only [appointments], as adding one before the ritual does. */
    fun seedAppointments(vararg appointments: Pair<String, String>, date: LocalDate = LocalDate.now()) {
        val blocks = appointments.map { (label, id) -> BlockDefDto(label, "light", 45, startAt = "10:00", blockId = id, blockType = "appointment") }
        check(api.completeDailyRitual(DailyCompleteRequest(selectedHabits = emptyList(), blocks = blocks), date.toString()).execute().isSuccessful)
    }

    fun workInfos(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.WORK_NAME).get()

    /**
     * Lets the scheduled sync run as WorkManager would once connected, and waits until no run is
     * pending: each has finished, or waits for its backoff after a retry. Returns the last one's state.
     */
    fun drain(): WorkInfo.State {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val dao = container.database.pendingOperationDao()
        val kicked = mutableMapOf<java.util.UUID, Int>()
        // A change made on screen is queued by a coroutine: wait for its run to be scheduled.
        val queuedBy = System.currentTimeMillis() + 5_000
        while (workInfos().all { it.state.isFinished } && System.currentTimeMillis() < queuedBy) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val infos = workInfos()
            check(infos.isNotEmpty()) { "no sync scheduled" }
            infos.filter { it.state == WorkInfo.State.ENQUEUED && it.id !in kicked }.forEach {
                driver.setAllConstraintsMet(it.id)
                driver.setInitialDelayMet(it.id)
                kicked[it.id] = it.runAttemptCount
            }
            val waiting = infos.all { it.state.isFinished } && runBlocking { dao.getPending().isNotEmpty() }
            val settled = infos.all { info ->
                info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > (kicked[info.id] ?: Int.MAX_VALUE))
            }
            if (settled && !waiting) return infos.last().state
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

/**
 * The first value of this flow that [match]es, collected off the main thread while the main looper
 * keeps running, so work the app posts to it is not held up by the waiting test.
 */
fun <T> kotlinx.coroutines.flow.Flow<T>.awaitFirst(timeoutMs: Long = 10_000, match: (T) -> Boolean): T {
    val result = kotlinx.coroutines.CompletableDeferred<T>()
    val job = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default).launch {
        result.complete(first(match))
    }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!result.isCompleted && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    job.cancel()
    check(result.isCompleted) { "no matching value within $timeoutMs ms\n" + me.raltatia.dojo2core.kernel.log.DebugLog.snapshot().takeLast(60).joinToString("\n") }
    return result.getCompleted()
}
