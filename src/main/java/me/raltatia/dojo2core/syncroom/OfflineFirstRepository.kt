package me.raltatia.dojo2core.syncroom

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.log.Timing
import me.raltatia.dojo2core.kernel.sync.ReadOutcome

private const val TAG = "OfflineFirstRepository"

/**
 * Whether [outcome] is a failure worth retrying: a 5xx response or a transport error.
 */
private fun isTransientReadFailure(outcome: ReadOutcome<*>): Boolean =
    when (outcome) {
        is ReadOutcome.HttpStatus -> outcome.code in 500..599
        is ReadOutcome.Transport -> true
        else -> false
    }

/**
 * Offline-first cache + refresh state machine for documents keyed by `K`
 * (a slug string, an int id, etc.). Owns three concerns:
 *
 * 1. **Observe a cached document and on top of it expose its in-flight sync state** —
 *    [observe] returns a `Flow<DocumentState<Doc>>` that combines the
 *    underlying [DocumentCache] flow with any transient fetch status (a
 *    fetch in flight, a transient transport failure waiting to be
 *    re-armed). Consumers only need to handle one cold Flow instead
 *    of stitching together their own concurrent cache + state
 *    observers.
 * 2. **Refresh from upstream** — when a consumer calls
 *    [refresh] (or [observe] sees a key with no cached value and
 *    nothing in flight), the repository asks the composed
 *    [fetcher] and encodes the result via [codec] into the cache.
 *    Failures surface as failed fetch states that never
 *    overwrite the last good envelope, so connectivity
 *    glitches don't blank out a UI that already had data.
 * 3. **Single-document mutation primitive** — [mutateDocument] applies
 *    a transform against the locally decoded value and
 *    writes the result back through the cache under a
 *    [Mutex], so the concurrency invariant lives in
 *    one place instead of at every call site.
 *
 * Concrete repositories inject a [DocumentCache] for persistence +
 * change notifications, a [DocumentFetcher] for upstream reads,
 * a [DocumentCodec] for the `Doc` serialization,
 * and a narrow [OutboxQuery] for the pending-count signal.
 */
public class OfflineFirstRepository<K : Any, Doc : Any>(
    private val cache: DocumentCache<K>,
    private val codec: DocumentCodec<Doc>,
    private val fetcher: DocumentFetcher<K, Doc>,
    internal val outbox: OutboxQuery<K>,
    internal val logger: DojoLogger = DojoLogger.default,
    /**
     * Maps a failed read outcome (plus the offending key) to a single
     * human-readable log line. The repository logs once per
     * failure window instead of on every downstream collect tick.
     */
    private val failureLogFormatter: (K, ReadOutcome<*>) -> String = { key, outcome ->
        "Fetch failed for $key: ${outcome::class.simpleName} (transient=${isTransientReadFailure(outcome)})"
    },
    private val cacheTtlMs: Long = DEFAULT_CACHE_TTL_MS,
    private val transientRetryDelayMs: Long = DEFAULT_TRANSIENT_RETRY_DELAY_MS,
    private val clock: () -> Long = System::currentTimeMillis,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    scope: CoroutineScope? = null,
) : AutoCloseable {

    // With SupervisorJob, one failed child in the fallback scope does not cancel its siblings.
    private val supervisorJob = SupervisorJob()
    private val scope = scope ?: CoroutineScope(supervisorJob + ioDispatcher)

    /**
     * Serializes (transform + cache.put) so two concurrent
     * [mutateDocument] calls observe each other's
     * updates instead of clobbering from a stale snapshot.
     */
    private val cacheMutex = Mutex()
    // A missing entry means idle. observe treats idle plus no cached row as a signal to fetch.
    private val fetchStates = MutableStateFlow<Map<K, FetchState>>(emptyMap())

    /** Tracks the active drain-watcher coroutine per key. */
    private val drainWatchers = MutableStateFlow<Map<K, Job>>(emptyMap())

    /** Tracks the active transient-retry coroutine per key. */
    private val retryJobs = MutableStateFlow<Map<K, Job>>(emptyMap())

    /**
     * Tracks which keys have already logged a fetch failure so the
     * repository emits a single diagnostic per failure window instead
     * of one line on every downstream collect tick. Cleared on a
     * successful fetch, a manual refresh or a drained outbox
     * so a fresh sync window starts a fresh log.
     */
    private val errorLoggedKeys = MutableStateFlow<Set<K>>(emptySet())
    // Starts at 0, so the first handout is simply clock() for any positive clock value.
    private val lastTimestamp = AtomicLong(0L)

    /**
     * Per-key sync-state flow. Combines the underlying cache flow
     * with the repository's transient fetch status so the consumer
     * gets one cold Flow representing both "is there cached data"
     * and "what's the in-flight status".
     *
     * Side effect: fires a fetch when the key has
     * no cached value and no in-flight operation, so consumers
     * don't have to call [refresh] explicitly just to start an
     * observe.
     */
    public fun observe(key: K): Flow<DocumentState<Doc>> =
        combine(cache.observe(key), fetchStates) { cached, states ->
            val fetchState = states[key]
            // The cached branch comes first, so existing data stays visible even while a fetch is
            // failed or in flight.
            when {
                cached != null -> decodeOrHeal(key, cached, fetchState)
                fetchState is FetchState.Failed -> DocumentState.Failed(fetchState.outcome, null)
                fetchState is FetchState.InProgress -> DocumentState.Loading(null)
                // PendingSync without a cached envelope: surface as Loading
                // so the UI shows a spinner.
                fetchState is FetchState.PendingSync -> DocumentState.Loading(null)
                else -> {
                    // Cache empty, no in-flight operation: kick one off.
                    // The fetch posts into fetchStates, which re-emits
                    // this combine. A cache flow can lag behind the row that a fetch has just
                    // written; that row needs no second fetch.
                    if (cache.get(key) == null) triggerFetch(key)
                    // triggerFetch has already put InProgress into fetchStates, so the re-emission
                    // lands in the InProgress branch and does not start another fetch.
                    DocumentState.Loading(null)
                }
            }
        }.flowOn(defaultDispatcher)

    /**
     * Decoded-document state for a known cached envelope, with TTL-based
     * revalidation. An envelope that fails to decode is purged and
     * refetched.
     */
    private fun decodeOrHeal(
        key: K,
        cached: CachedDocument,
        fetchState: FetchState?,
    ): DocumentState<Doc> {
        val decoded: Doc = try {
            // Times the decode when Timing is enabled.
            Timing.measure(TAG, "cache decode ($key)", logger) { codec.decode(cached.serialized) }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown before the generic catch so a cancelled collector is never
            // treated as a corrupt row and purged.
            throw cancellation
        } catch (t: Exception) {
            // Corrupt cache entry. Self-heal: drop the unreadable row,
            // log, recover via a fresh fetch. Surface Loading so the UI
            // renders a spinner while the refresh round-trips.
            logger.error(TAG, "Corrupt cache for $key, purging", t)
            // The purge runs on the repository scope so the collector is not held up by the
            // delete.
            scope.launch { cache.delete(key) }
            triggerFetch(key)
            return DocumentState.Loading(null)
        }
        // The test is strict. With fetchedAt 1_000 and the default TTL, a clock of 121_000 is
        // still fresh and 121_001 is stale.
        val stale = clock() - cached.fetchedAt > cacheTtlMs
        // Lazy revalidation on observe: when a key has cached data but
        // is stale and no fetch state is tracked, kick one off
        // in the background. A non-null fetchState means a refresh is
        // already in flight (InProgress or PendingSync), or a failed fetch
        // is waiting to be re-armed after transientRetryDelayMs; firing
        // another round-trip here would either race the in-flight one
        // or defeat the cooldown.
        if (stale && fetchState == null) {
            triggerFetch(key)
        }
        return when (fetchState) {
            is FetchState.Failed -> DocumentState.Failed(fetchState.outcome, decoded)
            // PendingSync always reports stale, whatever the envelope's age, because local edits
            // have not reached the server yet.
            FetchState.PendingSync -> DocumentState.Loaded(decoded, true)
            FetchState.InProgress -> DocumentState.Loaded(decoded, stale)
            null -> DocumentState.Loaded(decoded, stale)
        }
    }

    /**
     * Manual refresh trigger. Clears any prior failed state and
     * starts a fresh attempt.
     */
    public fun refresh(key: K) {
        fetchStates.update { it - key }
        // Clearing the log marker means the next failure after a manual refresh is logged again.
        errorLoggedKeys.update { it - key }
        triggerFetch(key)
    }

    private fun triggerFetch(key: K) {
        // CAS-style claim: only one fetch per key at a time. This
        // is also the gate `refresh` / `decodeOrHeal`'s lazy
        // revalidation go through, so back-to-back taps + observe
        // re-emissions cannot stack duplicate round-trips against
        // the upstream — the in-flight fetch owns the slot until it
        // resolves.
        while (true) {
            val current = fetchStates.value
            if (current[key] is FetchState.InProgress) return
            // The loop retries when any key's entry changed between read and CAS. A Failed or
            // PendingSync entry for this key is overwritten by the claim; only InProgress blocks
            // it.
            if (fetchStates.compareAndSet(current, current + (key to FetchState.InProgress))) break
        }
        scope.launch {
            try {
                // No network fetch is issued while local edits wait to drain. With no cached doc
                // yet this falls through to a normal network fetch so Loading is replaced with
                // real data.
                if (holdForDrain(key)) return@launch
                val outcome = fetcher.fetch(key)
                when (outcome) {
                    is ReadOutcome.Success -> {
                        // On success refresh the cache envelope with
                        // the new value and clear in-flight status —
                        // the cache flow observer fires for the
                        // written row.
                        val doc: Doc = outcome.value
                        // A local edit queued while the fetch was out keeps its cached document:
                        // under cacheMutex no optimistic update can fall between check and write.
                        val held = cacheMutex.withLock {
                            holdForDrain(key).also { held ->
                                // The cache is written before the InProgress entry is dropped. In
                                // the other order, a key with no cached row would briefly look
                                // empty and idle, and observe would fire a second fetch.
                                if (!held) cache.put(key, codec.encode(doc), clock())
                            }
                        }
                        if (held) return@launch
                        fetchStates.update { it - key }
                        errorLoggedKeys.update { it - key }
                    }
                    ReadOutcome.EmptyBody,
                    is ReadOutcome.Malformed,
                    is ReadOutcome.HttpStatus,
                    is ReadOutcome.Transport -> {
                        // Signal error to the UI only. Do NOT overwrite
                        // the cache envelope here; a failed
                        // refresh must not wipe out the last good
                        // payload.
                        failFetch(key, outcome)
                    }
                }
            } catch (cancellation: CancellationException) {
                // Don't poison the in-flight slot; let the outer scope own cancellation.
                fetchStates.update { it - key }
                throw cancellation
            } catch (unexpected: Exception) {
                // Anything escaping the fetcher, cache or codec is coerced into a
                // transport failure so one bad key cannot cancel the whole supervised
                // scope and strand every other per-key fetch.
                logger.error(
                    TAG,
                    "triggerFetch($key) threw — treating as transport failure",
                    unexpected,
                )
                // Converting to a Transport outcome routes unexpected errors through the same
                // logging and retry path as network failures.
                failFetch(key, ReadOutcome.Transport(unexpected))
            }
        }
    }

    /**
     * Marks the fetch for [key] as failed, logs it once per failure
     * window (per `errorLoggedKeys`), and arms the transient retry
     * timer when the outcome was a transient reachability problem.
     * Both state writes go through `update { … }` so concurrent
     * terminal transitions never trample each other.
     */
    private fun failFetch(key: K, outcome: ReadOutcome<*>) {
        val transient = isTransientReadFailure(outcome)
        // The failure is logged only while the key is absent from errorLoggedKeys. A success,
        // refresh or drained outbox clears it so the next window logs again.
        if (key !in errorLoggedKeys.value) {
            logger.error(TAG, failureLogFormatter(key, outcome))
            errorLoggedKeys.update { it + key }
        }
        // Replacing InProgress with Failed releases the fetch slot, so a later refresh or observe
        // can claim the key again.
        fetchStates.update { it + (key to FetchState.Failed(outcome, transient)) }
        if (transient) scheduleTransientRetry(key)
    }

    /**
     * After a transient failure, leave the state in
     * [FetchState.Failed] for [transientRetryDelayMs], then clear it
     * so the next observe emission behaves like a fresh
     * refresh request. The fetch is not re-fired here directly.
     */
    private fun scheduleTransientRetry(key: K) {
        // One timer per key; while a timer is active, further transient
        // failures don't start another one.
        retryJobs.value[key]?.takeIf { it.isActive }?.let { return }
        val job = scope.launch {
            try {
                delay(transientRetryDelayMs)
                // The entry is cleared only if it is still a transient Failed. A refresh or newer
                // fetch that replaced it in the meantime is left untouched.
                val current = fetchStates.value[key]
                if (current is FetchState.Failed && current.transient) {
                    logger.debug(TAG, "Re-arming transient read retry for $key")
                    // Removing the entry makes observe re-emit. A fetch follows only if the cached
                    // envelope is missing or past its TTL; fresh cached data just shows as Loaded.
                    fetchStates.update { it - key }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (unexpected: Exception) {
                // Defensive: an exception here would otherwise propagate
                // out of the coroutine. The timer slot is always
                // cleared in the finally block below.
                logger.error(TAG, "transientRetry($key) failed", unexpected)
            } finally {
                // Freeing the slot in finally lets a later transient failure arm a new timer, even
                // when the delay was cancelled.
                retryJobs.update { it - key }
            }
        }
        // The job is registered after launch. A leftover finished entry is harmless because the
        // guard checks isActive.
        retryJobs.update { it + (key to job) }
    }

    /**
     * When local outbox items exist and a cache envelope is present, switches [key] to
     * PendingSync: observe() shows the cached doc marked stale while the outbox drains, and the
     * drain watcher fetches once the outbox is empty. Returns whether it did.
     */
    private suspend fun holdForDrain(key: K): Boolean {
        // PendingSync is used only when there is something to display. Without a cached row the
        // UI would stay on a spinner until the outbox drains.
        if (outbox.pendingCountForKey(key) <= 0 || cache.get(key) == null) return false
        fetchStates.update { it + (key to FetchState.PendingSync) }
        startDrainWatcher(key)
        return true
    }

    /**
     * Starts a one-shot coroutine that watches the outbox count for
     * [key]. When it reaches zero (all pending requests have been
     * synced), the [FetchState.PendingSync] entry is cleared and a fresh
     * [triggerFetch] runs so the cached envelope is replaced by real
     * server data. Guarded by [drainWatchers] so at most one watcher
     * runs per key at a time.
     */
    private fun startDrainWatcher(key: K) {
        // Only an active watcher blocks a new one; a completed job left in the map does not.
        drainWatchers.value[key]?.takeIf { it.isActive }?.let { return }
        val job = scope.launch {
            try {
                // Re-check this key's pending count on every change of the overall count.
                outbox.observePendingCount()
                    .transform {
                        // Only this key's count matters. first() stops collecting once the key
                        // reaches zero, so the watcher does not outlive its purpose.
                        if (outbox.pendingCountForKey(key) == 0) emit(Unit)
                    }
                    .first()
                // All queued requests for this key have been synced; graduate from
                // PendingSync to normal revalidation.
                if (fetchStates.value[key] is FetchState.PendingSync) {
                    fetchStates.update { it - key }
                    errorLoggedKeys.update { it - key }
                    triggerFetch(key)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (unexpected: Exception) {
                logger.error(TAG, "drainWatcher($key) failed", unexpected)
            } finally {
                drainWatchers.update { it - key }
            }
        }
        drainWatchers.update { it + (key to job) }
    }

    /**
     * Monotonic wrapper around [clock]. Two rapid calls can otherwise
     * share a millisecond; the compare-and-set loop advances by at
     * least one millisecond past the previous handout.
     */
    public fun nextTimestamp(): Long {
        while (true) {
            val now = clock()
            val last = lastTimestamp.get()
            // Example: clock 1_000 after a handout of 1_000 gives 1_001. If the clock steps back
            // to 900 after 1_001 was handed out, it gives 1_002, so values never repeat or
            // decrease.
            val next = max(now, last + 1L)
            if (lastTimestamp.compareAndSet(last, next)) return next
        }
    }

    /**
     * Apply [transform] to the locally cached + decoded document for
     * [key] and write the result back through the cache under
     * [cacheMutex], keeping the original fetch time. The
     * concrete document shape and its mutations live
     * entirely in the caller's closure.
     */
    public suspend fun mutateDocument(key: K, transform: (Doc) -> Doc) {
        cacheMutex.withLock {
            val current = cache.get(key) ?: run {
                // No cached doc yet. Nothing to mutate optimistically.
                logger.debug(
                    TAG,
                    "mutateDocument($key): no cached document, skipping optimistic update",
                )
                // Inside the inline withLock this returns from mutateDocument itself, and the
                // mutex is released on the way out.
                return
            }
            // A decode or transform exception propagates to the caller with the lock released and
            // the cached row unchanged.
            val updated = transform(codec.decode(current.serialized))
            // The original fetchedAt is kept so a local edit does not count as fresh server data
            // or postpone TTL revalidation.
            cache.put(key, codec.encode(updated), current.fetchedAt)
        }
    }

    /**
     * Arms a one-shot background coroutine that waits for the first
     * element of [failures] matching [predicate], then applies [rollback]
     * to the cached document for [key] via [mutateDocument].
     *
     * This class stays status-agnostic — it just forwards the predicate.
     */
    public fun <F> watchForRollback(
        failures: Flow<F>,
        key: K,
        predicate: (F) -> Boolean,
        rollback: (Doc) -> Doc,
    ) {
        scope.launch {
            // Suspends until a matching failure arrives; nothing is rolled back before that.
            failures.first(predicate)
            logger.warn(TAG, "Rolling back optimistic document for $key after sync rejection")
            try {
                mutateDocument(key, rollback)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (rollbackFailure: Exception) {
                logger.error(TAG, "rollback($key) failed", rollbackFailure)
            }
        }
    }

    public override fun close() {
        // Cancels every coroutine started on the internal scope, including pending retry timers,
        // drain watchers and rollback watchers.
        supervisorJob.cancel()
    }

    /**
     * Internal per-key fetch state tracked alongside the cache via combine. */
    private sealed interface FetchState {
        /**
         * This is the only state that makes triggerFetch return without launching.
         */
        data object InProgress : FetchState
        data class Failed(val outcome: ReadOutcome<*>, val transient: Boolean) : FetchState
        /**
         * Outbox items are pending for a key with a cached envelope; [observe] maps
         * this to a stale `Loaded` so the UI renders the cached doc
         * while the outbox drains.
         */
        data object PendingSync : FetchState
    }

    public companion object {
        /**
         * 30-second cooldown before a transient-failed key is considered
         * fresh again.
         */
        public const val DEFAULT_TRANSIENT_RETRY_DELAY_MS: Long = 30_000L

        /**
         * 2-minute cache TTL.
         */
        public const val DEFAULT_CACHE_TTL_MS: Long = 120_000L
    }
}
