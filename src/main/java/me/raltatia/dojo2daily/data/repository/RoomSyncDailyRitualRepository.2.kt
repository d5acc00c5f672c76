package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.log.Timing
import me.raltatia.dojo2core.kernel.sync.ReadOutcome
import me.raltatia.dojo2core.syncroom.DocumentState
import me.raltatia.dojo2core.syncroom.OfflineFirstRepository
import me.raltatia.dojo2core.syncroom.OutboxQuery
import me.raltatia.dojo2core.syncroom.PendingOperationDao
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.mapper.toDomain
import me.raltatia.dojo2daily.data.sync.SyncScheduler
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.SyncFailure
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

class RoomSyncDailyRitualRepository(
    private val cacheDao: DailyRitualDao,
    private val pendingDao: PendingOperationDao,
    private val api: RitualApi,
    private val syncScheduler: SyncScheduler,
    private val syncFailures: SharedFlow<SyncFailure> = MutableSharedFlow(),
    private val logger: DojoLogger = DojoLogger.default,
    scope: CoroutineScope? = null,
    private val transientReadRetryDelayMs: Long = 30_000L,
    private val clockToday: () -> LocalDate = { LocalDate.now() },
) : DailyRitualRepository {

    companion object {
        /** Next timestamp from the shared clock-only core. */
        internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

        // A core wired only to clock ports; it is used solely as a timestamp source.
        private val fifoClock = OfflineFirstRepository<Unit, Unit>(
            ClockOnlyPorts,
            ClockOnlyPorts,
            ClockOnlyPorts,
            ClockOnlyPorts,
        )

        /**
         * Locale.ENGLISH fixes the AM/PM marker across device locales; 09:13 formats as "9:13AM"
         * and then becomes "9:13am".
         */
        private val RETCON_TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH)

        /**
         * Formats a retrocon timestamp as a lowercase 12-hour clock value, e.g. `9:13am`.
         */
        private fun formatRetconTime(time: LocalTime): String =
            time.format(RETCON_TIME_FORMAT).lowercase()
    }

    private inner class RoomOutboxQuery : OutboxQuery<LocalDate> {
        /**
         * Keys pending ops by the ISO date string, matching how commits are queued.
         */
        override suspend fun pendingCountForKey(key: LocalDate): Int =
            pendingDao.countPendingForDate(key.toString())

        override fun observePendingCount(): Flow<Int> = pendingDao.observePendingCount()
    }

    private var cachedHabitDefinitions: List<HabitDefinition>? = null

    private val supervisorJob: CompletableJob = SupervisorJob()
    // With an injected scope, launched work follows that scope's job and supervisorJob is not
    // attached to it. The supervisor keeps one failed child from cancelling the others.
    private val scope: CoroutineScope = scope ?: CoroutineScope(supervisorJob + Dispatchers.IO)
    private val cacheMutex = Mutex()
    private val habitDefsMutex = Mutex()

    private val fetcher = DailyPrepFetcher()
    private val core = OfflineFirstRepository(
        cache = RoomDocumentCache(),
        codec = DailyPrepCodec,
        fetcher = fetcher,
        outbox = RoomOutboxQuery(),
        scope = this.scope,
        transientReadRetryDelayMs = transientReadRetryDelayMs,
        logger = logger,
        describeFetchFailure = { key, outcome -> "triggerFetch($key) failed: ${outcome::class.simpleName}" },
    )

    override fun observeDaily(date: LocalDate): Flow<DailyRitualState> =
        core.observe(date).map { docState ->
            toRitualState(date, docState)
        }.flowOn(Dispatchers.Default)

    // The date is read once per call, so a collected flow stays on that day after midnight.
    override fun observeToday(): Flow<DailyRitualState> = observeDaily(clockToday())

    /**
     * Maps the core's [DocumentState] to the feature's [DailyRitualState]. A cached document
     * that fails to decode is purged and refetched.
     */
    private fun toRitualState(
        date: LocalDate,
        docState: DocumentState<DailyPrepResponse>,
    ): DailyRitualState = when (docState) {
        is DocumentState.Loading -> DailyRitualState.Loading(null)
        is DocumentState.Loaded -> try {
            val label = "cache decode ($date)"
            // Decode, timed and logged when Timing is enabled.
            val prep = if (!Timing.enabled) {
                docState.document.toDomain(logger)
            } else {
                val startNanos = System.nanoTime()
                try {
                    docState.document.toDomain(logger)
                } finally {
                    // Integer division truncates, e.g. 2_900_000 ns logs as 2ms.
                    val tookMs = (System.nanoTime() - startNanos) / 1_000_000L
                    logger.info("RoomSyncDailyRitualRepository", "timing: $label took ${tookMs}ms")
                }
            }
            DailyRitualState.Cached(
                prep,
                isRefreshing = docState.stale,
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so coroutine cancellation is never treated as a
            // corrupt cache.
            throw e
        } catch (e: Exception) {
            logger.error("RoomSyncDailyRitualRepository",
                "Corrupt cache for $date, purging", e)
            // This mapper is not suspending, so the purge and refetch run on the repository scope
            // while Loading is returned at once. The undecodable row is deleted first so it is not
            // served again, then a fresh copy is fetched.
            scope.launch {
                cacheDao.delete(date.toString())
                core.refresh(date)
            }
            // Loading, not Error, because a refetch is already under way.
            DailyRitualState.Loading(null)
        }
        is DocumentState.Failed -> DailyRitualState.Error(
            message = friendlyMessage(docState.failure),
            cached = docState.cached?.toDomainOrNull(),
        )
    }

    private fun DailyPrepResponse.toDomainOrNull(): DailyPrep? = try {
        toDomain(logger)
    } catch (e: CancellationException) {
        // Same reason as the decode path: cancellation must propagate and not become a null.
        throw e
    } catch (e: Exception) {
        // A cached copy that cannot be decoded is dropped, so the error still shows, just without
        // stale data.
        null
    }

    private fun friendlyMessage(outcome: ReadOutcome): String = when (outcome) {
          ReadOutcome.EmptyBody ->
              "The server responded successfully but returned no data."
          is ReadOutcome.Malformed ->
              "The app couldn't read the server's response. The app may be out of date — please update."
          is ReadOutcome.HttpStatus -> when {
              // Checked before the 400..499 range, since `when` takes the first match.
              outcome.code == 401 || outcome.code == 403 ->
                  "Sign-in expired. Please re-authenticate."
              // Must come before 500..599, or 503 would get the generic server-error text.
              outcome.code == 503 ->
                  "The server is busy. We'll keep trying."
              outcome.code in 500..599 ->
                  "Server error (HTTP ${outcome.code}). Please try again shortly."
              outcome.code in 400..499 ->
                  "Request rejected (HTTP ${outcome.code}). Please refresh."
              else ->
                  "Unexpected response (HTTP ${outcome.code}). Please try again."
          }
          is ReadOutcome.Transport ->
              "Could not reach the server. Verify connection and try again."
          // A Failed state never carries a Success outcome.
          is ReadOutcome.Success -> error(
              "unreachable: a failed fetch state never carries a Success outcome")
      }

    // ── DailyRitualRepository interface ────────────────────────────────

    /** Commits the habit without a duration. */
    override suspend fun commitHabit(date: LocalDate, blockId: String, text: String?) =
        commitHabit(date, blockId, text, null)

    override suspend fun commitHabit(
        date: LocalDate,
        blockId: String,
        text: String?,
        durationMin: Int?,
    ) {
        // ISO form (yyyy-MM-dd), the same key used for pending counts and cache deletes.
        val dateStr = date.toString()
        logger.debug("RoomSyncDailyRitualRepository",
            "commitHabit($blockId, text=$text, durationMin=$durationMin) for $dateStr")

        // Queue the COMMIT op for sync.
        val payload = buildJsonObject {
            put("blockId", blockId)
            // Null fields are left out, not written as JSON null; with no text or duration the
            // payload is {"blockId":"b1"}.
            if (text != null) put("text", text)
            if (durationMin != null) put("durationMin", durationMin)
        }.toString()
        // Queued before the cache edit, so the op stays recorded even if the optimistic update
        // throws.
        queueOp(
            date = dateStr,
            operation = OperationType.COMMIT,
            payload = payload,
        )

        // Update the cached document optimistically.
        mutateCacheLogged("commit($blockId)", date) { prep ->
            prep.commitHabitTransform(blockId, text)
        }
    }
}
