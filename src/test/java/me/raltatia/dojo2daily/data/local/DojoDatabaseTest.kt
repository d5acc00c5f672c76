/*
 * Tests DojoDatabase's two DAOs and a schema migration under Robolectric. Each test opens the
 * database through open, which stores the handle so the @After method closes it. The ritual cache
 * keeps one JSON row per date. The pending-operation DAO keeps a queue ordered by createdAt, with
 * status, retry and error fields plus count and cleanup queries. The migration test writes a
 * version 2 file with raw SQL before Room opens it.
 */
package me.raltatia.dojo2daily.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.raltatia.dojo2core.syncroom.OperationStatus
import me.raltatia.dojo2core.syncroom.PendingOperationEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DojoDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var db: DojoDatabase? = null

    /**
     * Keeps the handle for close; a test that never opens leaves it null.
     */
    private fun open() = DojoDatabase.create(context).also { db = it }

    @After fun close() { db?.close() }

    /**
     * Builds a PENDING row with zero retries and an empty JSON payload; only id, createdAt and
     * date vary.
     */
    private fun op(id: String, createdAt: Long, date: String = "2026-12-17") =
        PendingOperationEntity(id, "complete_block", date, "{}", OperationStatus.PENDING, 0, createdAt)

    @Test
    fun `a day's json is stored, observed and replaced`(): Unit = runBlocking {
        val dao = open().dailyRitualDao()
        assertNull(dao.get("2026-12-17"))
        dao.upsert(DailyRitualCacheEntity("2026-12-17", """{"a":1}""", 10))
        assertEquals("""{"a":1}""", dao.observe("2026-12-17").first()!!.json)
        // A second upsert for the same date replaces the row instead of adding one.
        dao.upsert(DailyRitualCacheEntity("2026-12-17", """{"a":2}""", 20))
        assertEquals(DailyRitualCacheEntity("2026-12-17", """{"a":2}""", 20), dao.get("2026-12-17"))
        dao.delete("2026-12-17")
        assertNull(dao.observe("2026-12-17").first())
    }

    @Test
    fun `the outbox keeps fifo order and tracks status, retries, failures and the blocked queue`(): Unit = runBlocking {
        val dao = open().pendingOperationDao()
        dao.insert(op("c", 300))
        dao.insert(op("a", 100))
        dao.insert(op("b", 200, date = "2026-12-18"))
        // Rows were inserted as c, a, b, but a batch of two takes the oldest: a then b.
        assertEquals(listOf("a", "b"), dao.getPendingBatch(2).map { it.id })
        assertEquals("a", dao.observeHeadOperation().first()!!.id)
        // Two rows, b and c, wait behind a at createdAt 100.
        assertEquals(2, dao.observeBlockedBehind(100, "a").first())

        dao.updateStatus("a", OperationStatus.IN_FLIGHT)
        // An IN_FLIGHT row is not counted, so the pending count drops to 2.
        assertEquals(2, dao.observePendingCount().first())
        // Resetting puts a back to pending, so its retries can be read as the head of getPending.
        dao.resetInFlight()
        dao.incrementRetry("a")
        dao.incrementRetry("a")
        assertEquals(2, dao.getPending().first().retries)

        dao.updateStatusWithError("b", OperationStatus.FAILED, "rejected")
        assertEquals(1, dao.countFailed())
        assertEquals(1, dao.observeFailedCount().first())
        assertEquals("rejected", dao.observeFailed().first().single().lastError)
        // With b failed, the first date still has a and c pending.
        assertEquals(2, dao.countPendingForDate("2026-12-17"))
        dao.resetRetries("a")
        assertEquals(0, dao.getPending().first().retries)

        // The cutoff is strict: b, created at 200, survives a cutoff of 200 and is removed at 201.
        assertEquals(0, dao.deleteFailedOlderThan(200))
        assertEquals(1, dao.deleteFailedOlderThan(201))
        assertEquals(emptyList<PendingOperationEntity>(), dao.getFailed())
        dao.delete("a")
        assertEquals(listOf("c"), dao.getPending().map { it.id })
        // With c the only row left, nothing is behind it.
        assertEquals(0, withTimeout(5_000) { dao.observeBlockedBehind(300, "c").first() })
    }

    @Test
    fun `a version 2 database migrates to 3 and keeps its queued rows`(): Unit = runBlocking {
        val file = context.getDatabasePath("dojo.db").apply { parentFile!!.mkdirs() }
        // Builds the version 2 schema by hand, with one queued row whose status is 'pending' and
        // whose retries are 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE `daily_ritual_cache` (`date` TEXT NOT NULL, `json` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`date`))")
            old.execSQL("CREATE TABLE `pending_operation` (`id` TEXT NOT NULL, `operation` TEXT NOT NULL, `date` TEXT NOT NULL, `payload` TEXT NOT NULL, `status` TEXT NOT NULL, `retries` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            old.execSQL("INSERT INTO pending_operation VALUES ('q1', 'add_task', '2026-12-17', '{}', 'pending', 1, 5)")
            old.version = 2
        }
        // Opening through Room runs the migration to version 3 on this file.
        val queued = open().pendingOperationDao().getPending().single()
        // The migrated row keeps its values and has null in the trailing field that the version 2
        // table lacked.
        assertEquals(PendingOperationEntity("q1", "add_task", "2026-12-17", "{}", OperationStatus.PENDING, 1, 5, null), queued)
    }
}
