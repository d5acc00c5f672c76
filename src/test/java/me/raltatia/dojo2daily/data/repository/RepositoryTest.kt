/*
 * Runs the daily repository against the AppHarness server and its Room queue under Robolectric.
 * Each test first reads a day through observeDaily, then makes changes that show at once in the
 * cached day and are queued as pending operations. harness.drain() delivers the queue to the
 * server. Sync status, failures and server documents are then checked. The repository and harness
 * are created per test instance and closed after each test.
 */
package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import me.raltatia.dojo2core.syncroom.OperationStatus
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.SweepResult
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.domain.repository.TaskTriageChange
import me.raltatia.dojo2daily.testing.AppHarness
import me.raltatia.dojo2daily.testing.awaitFirst
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * The harness owns the fake server, the app container and the database.
     */
    private val harness = AppHarness()
    private val container = harness.container
    /**
     * The API points at the harness URL, and the lambda supplies AppHarness.KEY on each request.
     */
    private val repo: DailyRitualRepository = container.buildDailyRepository(container.buildApi(harness.url) { AppHarness.KEY })
    private val today = LocalDate.now()
    /**
     * The DAO is read directly so that tests can check what the repository queued.
     */
    private val dao = container.database.pendingOperationDao()

    @After fun close() {
        repo.close()
        harness.close()
    }

    /**
     * Suspends until the flow emits a value that matches.
     */
    private fun <T> Flow<T>.await(match: (T) -> Boolean): T = awaitFirst(match = match)

    /**
     * Waits for a Cached state whose data also passes match. The cast is safe because the await
     * only returns Cached states.
     */
    private fun cachedDay(date: LocalDate = today, match: (DailyPrep) -> Boolean = { true }): DailyPrep =
        (repo.observeDaily(date).await { it is DailyRitualState.Cached && match(it.data) } as DailyRitualState.Cached).data

    private fun block(label: String, id: String) = BlockDef(label = label, load = "medium", durationMin = 30, blockId = BlockId(id))

    /**
     * Reads the day first, so a cached day exists before the ritual is submitted. Then it drains,
     * so tests start from a day the server already holds, with block blk-00000001 in it.
     */
    private fun submitDay() = runBlocking {
        cachedDay()
        repo.submitRitual(today, RitualSubmission(DayMode.STRUCTURED, null, listOf("Walk"), "Focus", listOf(block("Write", "blk-00000001"))))
        harness.drain()
    }

    @Test
    fun `a day is fetched into the cache, kept while offline, and an uncached day offline is an error`(): Unit = runBlocking {
        val first = repo.observeDaily(today).awaitFirst { true }
        // Nothing is cached yet, so the first emission is Loading with no data.
        assertEquals(DailyRitualState.Loading(null), first)
        val prep = cachedDay()
        assertEquals(false, prep.dailyNoteExists)
        // The three due tasks come from the harness server's seed data.
        assertEquals(listOf("Pay the electricity bill", "Reply to Sam", "Water the plants"), prep.tasksDue.map { it.task })

        harness.server.shutdown()
        // With the server gone, refresh throws instead of returning, and the message is the
        // user-facing text.
        val refreshError = runCatching { repo.refresh(today) }.exceptionOrNull()
        assertEquals("Could not reach the server. Verify connection and try again.", refreshError?.message)
        // The failed refresh leaves the cached day exactly as it was.
        assertEquals(prep, cachedDay())
        // A day three days ahead was never fetched, so offline it becomes an Error with no cached
        // data and the same message.
        val error = repo.observeDaily(today.plusDays(3)).await { it is DailyRitualState.Error } as DailyRitualState.Error
        assertNull(error.cached)
        assertEquals(refreshError!!.message, error.message)
    }

    @Test
    fun `a change shows in the cached day at once and is queued as one operation`(): Unit = runBlocking {
        submitDay()
        repo.completeBlock(today, BlockId("blk-00000001"))
        // Waits until the completion shows in the cache, before any drain has run.
        assertEquals(true, cachedDay { d -> d.waypoints.any { it.blockId == BlockId("blk-00000001") && it.completed == true } }.waypoints.first().completed)
        assertEquals(listOf("complete_block"), dao.getPending().map { it.operation })
        // One change gives one pending operation and Pending(1).
        assertEquals(SyncStatus.Pending(1), repo.observeSyncStatus().awaitFirst { true })
        harness.drain()
        // After the drain, the server's own document has the block completed, and the status is
        // Synced.
        assertEquals(true, harness.server.dayDocument(today).waypoints.first { it.blockId == "blk-00000001" }.completed)
        assertEquals(SyncStatus.Synced, repo.observeSyncStatus().awaitFirst { true })
    }

    @Test
    fun `a change the server rejects is rolled back, reported, and can be retried or dismissed`(): Unit = runBlocking {
        submitDay()
        val failures = java.util.concurrent.CopyOnWriteArrayList<me.raltatia.dojo2daily.domain.model.SyncFailure>()
        // UNDISPATCHED starts collecting before addBlock runs, so the failure is not missed.
        // CopyOnWriteArrayList is used because the collector adds from another thread.
        val collecting = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { repo.observeSyncFailures().collect { failures += it } }
        // "25:99" is not a valid time, so the server rejects the block.
        repo.addBlock(today, block("Bad start", "blk-000000bb").copy(startAt = "25:99"))
        // The block first shows in the cache, and after the rejection it is removed again.
        cachedDay { d -> d.waypoints.any { it.blockId == BlockId("blk-000000bb") } }
        harness.drain()
        cachedDay { d -> d.waypoints.none { it.blockId == BlockId("blk-000000bb") } }
        assertEquals(BlockId("blk-000000bb"), failures.single().blockId)
        collecting.cancel()

        val failed = repo.observeFailedOperations().await { it.isNotEmpty() }.single()
        assertTrue(failed.message, failed.message.isNotBlank())
        assertTrue(failed.resolvable)
        assertEquals(SyncStatus.Failed(1), repo.observeSyncStatus().awaitFirst { true })

        // Retrying one operation puts it back as PENDING, and the next drain is expected to fail
        // it again.
        repo.retryFailedOperation(failed.opId)
        assertEquals(OperationStatus.PENDING, dao.getPending().single().status)
        harness.drain()
        // retryFailed requeues all failed operations, which here is one.
        repo.retryFailed()
        assertEquals(1, dao.getPending().size)
        harness.drain()
        // Dismissing the last failure leaves nothing pending or failed, so the status returns to
        // Synced.
        repo.dismissFailedOperation(repo.observeFailedOperations().await { it.isNotEmpty() }.single().opId)
        assertEquals(SyncStatus.Synced, repo.observeSyncStatus().awaitFirst { true })
    }

    @Test
    fun `an operation retrying at the head of the queue shows as stalled`(): Unit = runBlocking {
        cachedDay()
        repo.editIntention(today, "Rest")
        repo.switchMode(today, DayMode.MINIMAL)
        harness.server.shutdown()
        harness.drain()
        // Two changes are queued and the server is down, so after one drain the head operation is
        // retrying and the status is expected to be Stalled with one blocked operation and one
        // retry.
        val stalled = repo.observeSyncStatus().await { it is SyncStatus.Stalled } as SyncStatus.Stalled
        assertEquals(1, stalled.blockedCount)
        assertEquals(1, stalled.retries)
    }

    @Test
    fun `a sweep reports busy while the vault is locked`(): Unit = runBlocking {
        // While the server reports the vault as locked, a sweep returns Busy and not an error.
        harness.server.locked = true
        assertEquals(SweepResult.Busy, repo.sweepTasks())
        harness.server.locked = false
        assertTrue(repo.sweepTasks() is SweepResult.Success)
    }

    @Test
    fun `after close the repository starts no more fetches`(): Unit = runBlocking {
        repo.close()
        // For one second no Cached state may arrive, so a closed repository starts no fetch.
        assertNull(withTimeoutOrNull(1_000) { repo.observeDaily(today).first { it is DailyRitualState.Cached } })
    }

    @Test
    fun `tasks are triaged, completed, and the weekly reflection is sent`(): Unit = runBlocking {
        val prep = cachedDay()
        // The first two due tasks are the electricity bill and the reply to Sam, in the seed
        // order.
        val (bill, sam) = prep.tasksDue
        repo.triageTasks(listOf(TaskTriageChange(id = sam.id!!, due = today.plusDays(2))))
        repo.completeTask(bill.id!!)
        cachedDay { d -> d.tasksDue.none { it.id == bill.id } }
        // The blank win " " and the spaces around " Calm " are gone by the time the reflection
        // reaches the server.
        repo.submitWeekly(listOf("Shipped", " "), listOf("Too many meetings"), " Calm ")
        harness.drain()
        val tasks = harness.server.taskList().associateBy { it.id }
        assertEquals(today.plusDays(2).toString(), tasks[sam.id]!!.due)
        assertEquals("done", tasks[bill.id]!!.state)
        val weekly = harness.server.weeklyReflection(today)!!
        assertEquals(listOf("Shipped") to "Calm", weekly.wins to weekly.theme)
    }
}
