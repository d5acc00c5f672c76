/*
 * Tests the offline-first repository against in-memory fakes. The cache is a StateFlow of rows
 * whose observe waits 20 ms per emission. The fetcher hands out queued answers and can be held at
 * a gate. The outbox reports a pending count from another StateFlow. awaitState maps observed
 * states through a matcher and waits up to five seconds for the first non-null result, so each
 * check waits for a state rather than reading one moment. The tests cover loading, local mutation
 * and rollback, transient failure with retry, stale display while changes are queued, and unique
 * timestamps.
 */
package me.raltatia.dojo2core.syncroom

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.raltatia.dojo2core.kernel.sync.ReadOutcome
import org.junit.Assert.assertEquals
import org.junit.Test

class OfflineFirstRepositoryTest {
    /**
     * Keys map to cached rows; putting or deleting a row assigns a new map, which observers then
     * see.
     */
    private val rows = MutableStateFlow<Map<String, CachedDocument>>(emptyMap())
    private val cache = object : DocumentCache<String> {
        // Room's flows answer a write a moment later; so does this one.
        override fun observe(key: String): Flow<CachedDocument?> = rows.map { delay(20); it[key] }
        override suspend fun get(key: String) = rows.value[key]
        override suspend fun put(key: String, serialized: String, fetchedAt: Long) { rows.value += key to CachedDocument(serialized, fetchedAt) }
        override suspend fun delete(key: String) { rows.value -= key }
    }
    private val codec = object : DocumentCodec<String> {
        override fun encode(document: String) = "doc:$document"
        override fun decode(serialized: String) = serialized.removePrefix("doc:")
    }
    // Answers in turn; the last one stays, as a server keeps its state.
    private val served = java.util.concurrent.LinkedBlockingDeque<ReadOutcome<String>>()
    /**
     * Read and written both by the fetcher and by the test's assertions.
     */
    @Volatile private var fetches = 0
    @Volatile private var held: CompletableDeferred<Unit>? = null
    private val fetcher = object : DocumentFetcher<String, String> {
        override suspend fun fetch(key: String): ReadOutcome<String> {
            fetches++
            held?.let { gate -> entered.complete(Unit); gate.await() }
            // Removes the head while more than one answer is queued. The last answer is returned
            // without being removed.
            return if (served.size > 1) served.removeFirst() else served.first
        }
    }
    /**
     * The fetcher reads this only when fetch runs, after construction has set it.
     */
    private val entered = CompletableDeferred<Unit>()
    private val pending = MutableStateFlow(0)
    private val outbox = object : OutboxQuery<String> {
        override suspend fun pendingCountForKey(key: String) = pending.value
        override fun observePendingCount(): Flow<Int> = pending
    }
    /**
     * A 50 ms retry delay makes the re-armed fetch in the failure test arrive quickly.
     */
    private val repo = OfflineFirstRepository(cache, codec, fetcher, outbox, transientRetryDelayMs = 50)

    private suspend fun <T> awaitState(key: String, match: (DocumentState<String>) -> T?): T =
        withTimeout(5_000) { repo.observe(key).map(match).first { it != null }!! }

    @Test
    fun `observe fetches a missing document, mutate and rollback change the cache, refresh fetches again`(): Unit = runBlocking {
        served += ReadOutcome.Success("v1")
        // With one answer queued, the first observe fetches it and shows v1 as fresh.
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "v1" && !s.stale } }

        repo.mutateDocument("d") { "$it+local" }
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "v1+local" } }

        val failures = MutableSharedFlow<String>(replay = 1)
        // Replay of one keeps the latest failure for the watcher.
        repo.watchForRollback(failures, "d", predicate = { it == "rejected" }, rollback = { it.removeSuffix("+local") })
        failures.emit("other")
        // "other" fails the predicate and is ignored; "rejected" triggers the rollback, which
        // strips the "+local" suffix.
        failures.emit("rejected")
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "v1" } }

        served.clear()
        served += ReadOutcome.Success("v2")
        repo.refresh("d")
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "v2" } }
        // Two fetches in all, the first load and the refresh; the mutation and rollback made none.
        assertEquals(2, fetches)
        repo.close()
    }

    @Test
    fun `a transient failure shows, keeps no cache, and is re-armed into a new fetch`(): Unit = runBlocking {
        served += ReadOutcome.HttpStatus(503)
        served += ReadOutcome.Success("back")
        // The 503 is shown as Failed with no cached document. After the retry delay a second fetch
        // takes "back".
        val failed = awaitState("d") { it as? DocumentState.Failed }
        assertEquals(ReadOutcome.HttpStatus(503), failed.failure)
        assertEquals(null, failed.cached)
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "back" } }
        repo.close()
    }

    @Test
    fun `with queued changes the cached document shows stale and is fetched once the outbox drains`(): Unit = runBlocking {
        // The row is ten minutes old. With pending set to 1, it is shown stale and no fetch is
        // made.
        cache.put("d", "doc:local", System.currentTimeMillis() - 10 * 60_000)
        pending.value = 1
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "local" && s.stale } }
        assertEquals(0, fetches)
        served += ReadOutcome.Success("server")
        // Dropping the pending count to zero triggers a fetch that replaces the stale row.
        pending.value = 0
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "server" && !s.stale } }

        // A change queued while a fetch is out is not drawn over by the fetch's older answer.
        val gate = CompletableDeferred<Unit>().also { held = it }
        served.clear()
        served += ReadOutcome.Success("older")
        repo.refresh("d")
        withTimeout(5_000) { entered.await() }
        // While the fetch is held, a change is queued and applied locally. When the gate opens the
        // fetch returns "older", yet the state stays "server+local" and stale.
        pending.value = 1
        repo.mutateDocument("d") { "$it+local" }
        gate.complete(Unit)
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "server+local" && s.stale } }
        served.clear()
        served += ReadOutcome.Success("synced")
        pending.value = 0
        awaitState("d") { (it as? DocumentState.Loaded)?.takeIf { s -> s.document == "synced" } }
        repo.close()
    }

    @Test
    fun `timestamps never repeat`() {
        val now = 1_000L
        val clocked = OfflineFirstRepository(cache, codec, fetcher, outbox, clock = { now })
        // With the clock fixed at 1000, each call returns one more than the last: 1000, 1001,
        // 1002.
        assertEquals(listOf(1_000L, 1_001L, 1_002L), List(3) { clocked.nextTimestamp() })
        clocked.close()
    }
}
