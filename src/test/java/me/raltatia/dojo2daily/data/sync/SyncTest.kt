/*
 * Tests the sync path from queued operation to server. It checks the WorkManager work scheduled at
 * app start and how a drain run ends: SUCCEEDED when the queue is settled, ENQUEUED when it must
 * run again. It also covers how retryable errors, rejections, already-done answers, unknown
 * operations and old failed entries are handled. Each test gets a fresh AppHarness through
 * withApp, which is closed even when an assert fails.
 */
package me.raltatia.dojo2daily.data.sync

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.raltatia.dojo2core.syncroom.OperationStatus
import me.raltatia.dojo2core.syncroom.PendingOperationEntity
import me.raltatia.dojo2daily.DojoDailyApp
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.SyncFailure
import me.raltatia.dojo2daily.testing.AppHarness
import me.raltatia.dojo2daily.testing.awaitFirst
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * LocalDate.now() is used so that the dates match the harness server's notion of today.
     */
    private val today = LocalDate.now()

    /**
     * runBlocking lets test bodies call suspend functions, and the finally block closes the
     * harness in every case.
     */
    private fun withApp(body: suspend (AppHarness) -> Unit) {
        val harness = AppHarness()
        try { runBlocking { body(harness) } } finally { harness.close() }
    }

    /**
     * Builds a fresh repository each time, bound to the harness URL and key.
     */
    private fun AppHarness.repo() = container.buildDailyRepository(container.buildApi(url) { AppHarness.KEY })

    @Test
    fun `the app's start schedules a drain`() {
        ApplicationProvider.getApplicationContext<DojoDailyApp>()
        // Only the app context is needed, since starting the application is what enqueues the
        // unique work.
        val infos = WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork(SyncScheduler.WORK_NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), infos.map { it.state })
    }

    @Test
    fun `a queued change reaches the server through the worker and the day is fetched again`() = withApp { h ->
        val repo = h.repo()
        repo.submitRitual(
            today,
            RitualSubmission(DayMode.STRUCTURED, null, listOf("Walk"), "Be present", listOf(BlockDef("Write", "deep", 45, startAt = "09:00", blockId = BlockId("blk-00000042")))),
        )
        // drain returns the final WorkInfo state, and SUCCEEDED here means the queue emptied.
        assertEquals(WorkInfo.State.SUCCEEDED, h.drain())
        assertEquals(emptyList<PendingOperationEntity>(), h.container.database.pendingOperationDao().getPending())
        val server = h.server.dayDocument(today)
        // On the server, the habit "Walk" becomes a waypoint after the "Write" block, followed by
        // "End".
        assertEquals(listOf("Write", "Walk", "End"), server.waypoints.map { it.label })
        // After syncing, the day is fetched again, and the new copy has a daily note.
        val cached = repo.observeDaily(today).awaitFirst { it is DailyRitualState.Cached && it.data.dailyNoteExists } as DailyRitualState.Cached
        assertEquals("Be present", cached.data.intention)
        repo.close()
    }

    @Test
    fun `server errors and lost connections are retried, rejections fail with their message and are published`() = withApp { h ->
        val dao = h.container.database.pendingOperationDao()
        // The server answers the first request with 500.
        val failing = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)); start() }
        // Binds the container's API to the failing server instead of the harness.
        h.container.ritualApi = h.container.buildApi(failing.url("/").toString()) { AppHarness.KEY }
        h.repo().editIntention(today, "Rest")
        // A 500 is retried, so the work stays ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, h.drain())
        // The operation is left in flight after the run, so it is reset before its retry count is
        // read.
        dao.resetInFlight()
        assertEquals(1, dao.getPending().single().retries)
        // With the server shut down, the lost connection counts as a second retry.
        failing.shutdown()
        assertEquals(WorkInfo.State.ENQUEUED, h.drain())
        // The retry count rises from 1 to 2, once per failed drain.
        assertEquals(2, dao.let { it.resetInFlight(); it.getPending().single().retries })

        // A null API makes the worker fall back to its own, and the old operation is deleted so
        // that only the next one is tested.
        h.container.ritualApi = null
        dao.delete(dao.getPending().single().id)
        val published = CopyOnWriteArrayList<SyncFailure>()
        val job = kotlinx.coroutines.CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { h.container.syncFailures.collect { published += it } }
        // The habit id is not known to the server, which answers 404, a rejection and not a retry.
        h.repo().uncommitHabit(today, BlockId("blk-ffffffff"))
        // The rejected operation settles the queue, so the work SUCCEEDED even though the
        // operation failed.
        assertEquals(WorkInfo.State.SUCCEEDED, h.drain())
        val failed = dao.getFailed().single()
        assertTrue(failed.lastError!!, failed.lastError!!.isNotBlank())
        // Failures are published asynchronously, so the list is polled every 10 ms for up to 5
        // seconds.
        withTimeout(5_000) { while (published.isEmpty()) kotlinx.coroutines.delay(10) }
        assertEquals(failed.id to 404, published.single().let { it.opId to it.httpCode })
        job.cancel()
    }

    @Test
    fun `already-done answers count as delivered, unknown operations are quarantined and old dead letters purged`() = withApp { h ->
        val dao = h.container.database.pendingOperationDao()
        val repo = h.repo()
        // Each of the four cases is queued before a single drain.
        repo.resetRitual(today.minusDays(1))
        repo.submitWeekly(listOf("Win"), emptyList(), "")
        // The second weekly submission is expected to be treated as already done and so counted as
        // delivered, and the server keeps "Win".
        repo.submitWeekly(listOf("Win again"), emptyList(), "")
        // "teleport" is not a known operation, so it is expected to be quarantined as failed and
        // not retried.
        dao.insert(PendingOperationEntity("future", "teleport", today.plusDays(5).toString(), "{}", OperationStatus.PENDING, 0, 1))
        // 15 × 24 × 3600 × 1000 ms is 1,296,000,000 ms, or 15 days before now.
        val old = System.currentTimeMillis() - 15L * 24 * 3600 * 1000
        dao.insert(PendingOperationEntity("old", "edit_task", today.toString(), "{}", OperationStatus.FAILED, 10, old))
        assertEquals(WorkInfo.State.SUCCEEDED, h.drain())
        // Only the unknown operation remains failed, and the 15-day-old failed entry is purged.
        assertEquals(listOf("future"), dao.getFailed().map { it.id })
        assertEquals(emptyList<PendingOperationEntity>(), dao.getPending())
        assertEquals(listOf("Win"), h.server.weeklyReflection(today)!!.wins)
        repo.close()
    }

    @Test
    fun `without a bound api the worker builds one from the settings, and retries when there are none`() = withApp { h ->
        h.repo().editIntention(today, "From settings")
        // With no API bound, the worker reads the server URL from settings and delivers the edit.
        assertEquals(WorkInfo.State.SUCCEEDED, h.drain())
        assertEquals("From settings", h.server.dayDocument(today).intention)

        // A blank server URL gives the worker nothing to build from, so the run stays ENQUEUED and
        // the edit stays pending.
        h.container.settingsStore.saveServerUrl(" ")
        h.repo().editIntention(today, "Nowhere to go")
        assertEquals(WorkInfo.State.ENQUEUED, h.drain())
        assertEquals(1, h.container.database.pendingOperationDao().getPending().size)
    }
}
