/*
 * Tests the operation drainer over a real Room database. Each row names an Op by string. The
 * executor records each payload and, by Op, answers success, a permanent failure surfaced to the
 * user, or retryable. The drainer resolves names with Op.valueOf and sends each row's payload. It
 * reports reconciled dates and surfaced failures into lists that the assertions read.
 */
package me.raltatia.dojo2core.syncroom

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.kernel.sync.OperationExecutor
import me.raltatia.dojo2core.kernel.sync.SyncDisposition
import me.raltatia.dojo2daily.data.local.DojoDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * SEND succeeds, REJECT fails permanently with status 422, and FLAKY asks for a retry.
 */
enum class Op { SEND, REJECT, FLAKY }

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OperationDrainerTest {
    private val db = DojoDatabase.create(ApplicationProvider.getApplicationContext())
    private val dao = db.pendingOperationDao()
    private val executed = mutableListOf<String>()
    private val reconciled = mutableListOf<String>()
    private val reported = mutableListOf<DrainFailure<Op>>()
    private val executor = object : OperationExecutor<Op, String, Unit> {
        override suspend fun execute(operation: Op, payload: String): SyncDisposition<Op, Unit> {
            executed += payload
            return when (operation) {
                Op.SEND -> SyncDisposition.Success()
                Op.REJECT -> SyncDisposition.PermanentFailure(operation, 422, "no such block", surfaceToUser = true)
                Op.FLAKY -> SyncDisposition.Retryable
            }
        }
    }
    private val drainer = OperationDrainer(
        dao, executor, resolveOperation = { Op.valueOf(it) }, payloadOf = { it.payload },
        onReconverge = { reconciled += it.date }, failureSink = { reported += it },
    )

    @After fun close() = db.close()

    /**
     * The id doubles as the payload, so executed lists row ids.
     */
    private suspend fun queue(id: String, op: String, createdAt: Long, date: String = "d1", retries: Int = 0) =
        dao.insert(PendingOperationEntity(id, op, date, id, OperationStatus.PENDING, retries, createdAt))

    @Test
    fun `rows drain oldest first, rejected ones are reported and kept as failed, unknown ones quarantined`(): Unit = runBlocking {
        queue("second", "REJECT", 2)
        queue("first", "SEND", 1)
        queue("third", "RENAMED_IN_A_NEWER_APP", 3)
        queue("fourth", "SEND", 4, date = "d2")
        // Rows run in createdAt order: first, second, fourth. The unknown "third" is never
        // executed.
        assertEquals(DrainResult.Drained, drainer.drain())
        assertEquals(listOf("first", "second", "fourth"), executed)
        assertEquals(listOf("no such block"), reported.map { it.failure.userMessage })
        // The rejected row and the quarantined row are both kept as FAILED with their error text.
        assertEquals(
            listOf("second" to "no such block", "third" to OperationDrainer.DEFAULT_QUARANTINE_MESSAGE("RENAMED_IN_A_NEWER_APP")),
            dao.getFailed().map { it.id to it.lastError },
        )
        // d1 is not reconciled while failed rows remain for it; d2's only row succeeded.
        assertEquals(listOf("d2"), reconciled)

        // A later success for the same date supersedes its failed rows.
        queue("fifth", "SEND", 5)
        drainer.drain()
        assertEquals(emptyList<PendingOperationEntity>(), dao.getFailed())
        assertEquals(listOf("d2", "d1"), reconciled)
    }

    @Test
    fun `a retryable row stops the drain and counts a retry until the cap fails it`(): Unit = runBlocking {
        queue("flaky", "FLAKY", 1)
        queue("after", "SEND", 2)
        // FLAKY stops the drain before "after" runs, and the result is Retry.
        assertEquals(DrainResult.Retry, drainer.drain())
        assertEquals(listOf("flaky"), executed)
        // The stopped row stays in flight until the next drain resets it.
        dao.resetInFlight()
        // The stopped row's retry count rose from 0 to 1.
        assertEquals(1, dao.getPending().first { it.id == "flaky" }.retries)

        dao.delete("flaky")
        // A row already at MAX_RETRIES is failed instead of retried, so the drain ends as Drained.
        queue("flaky", "FLAKY", 1, date = "d9", retries = OperationDrainer.MAX_RETRIES)
        assertEquals(DrainResult.Drained, drainer.drain())
        assertEquals("Gave up after 10 attempts to reach the server.", dao.getFailed().single().lastError)
        // The failed row is the last one left for its date, so its date is reconciled.
        assertEquals(listOf("d9", "d1"), reconciled)
        // Neither the retry nor the give-up reached failureSink.
        assertEquals(emptyList<DrainFailure<Op>>(), reported)
    }
}
