/*
 * Offline-first repository for one day's ritual prep. Reads go through an OfflineFirstRepository
 * core, which combines a Room cache keyed by the ISO date string, an HTTP fetcher and an outbox
 * pending count; its DocumentState is then mapped into DailyRitualState. Most writes insert a
 * PENDING outbox row through queueOp, which also asks the SyncScheduler for a sync, and patch the
 * cached DailyPrepResponse through mutateCacheLogged, so the screen shows the change before the
 * server confirms it. addBlock and editBlock also register watchers on the syncFailures flow that
 * undo their patch when the matching op fails. Reflow, sweep and habit definitions go straight to
 * the API, and outbox rows feed the failed-operation and sync-status flows.
 */
package me.raltatia.dojo2daily.data.repository

import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.log.Timing
import me.raltatia.dojo2core.kernel.sync.ReadOutcome
import me.raltatia.dojo2core.syncroom.CachedDocument
import me.raltatia.dojo2core.syncroom.DocumentCache
import me.raltatia.dojo2core.syncroom.DocumentFetcher
import me.raltatia.dojo2core.syncroom.DocumentState
import me.raltatia.dojo2core.syncroom.OfflineFirstRepository
import me.raltatia.dojo2core.syncroom.OperationStatus
import me.raltatia.dojo2core.syncroom.OutboxQuery
import me.raltatia.dojo2core.syncroom.PendingOperationDao
import me.raltatia.dojo2core.syncroom.PendingOperationEntity
import me.raltatia.dojo2daily.data.local.DailyRitualCacheEntity
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.remote.RitualApi
import me.raltatia.dojo2daily.data.remote.dto.BlockDefDto
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitDefinitionsResponse
import me.raltatia.dojo2daily.data.remote.dto.HabitInfoDto
import me.raltatia.dojo2daily.data.remote.dto.KagamiCheckinResponseDto
import me.raltatia.dojo2daily.data.remote.dto.SweepResponse
import me.raltatia.dojo2daily.data.remote.dto.TriageRequest
import me.raltatia.dojo2daily.data.remote.dto.WaypointDto
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.toDomain
import me.raltatia.dojo2daily.data.remote.mapper.toDto
import me.raltatia.dojo2daily.data.sync.SyncScheduler
import me.raltatia.dojo2daily.data.sync.describeOperation
import me.raltatia.dojo2daily.data.sync.describeUnresolvedOperation
import me.raltatia.dojo2daily.domain.label.BlockId
import me.raltatia.dojo2daily.domain.label.extractAtTime
import me.raltatia.dojo2daily.domain.label.newBlockId
import me.raltatia.dojo2daily.domain.label.stripAtTime
import me.raltatia.dojo2daily.domain.logic.NormalisedStartAt
import me.raltatia.dojo2daily.domain.logic.normaliseStartAtWithOffset
import me.raltatia.dojo2daily.domain.model.BlockDef
import me.raltatia.dojo2daily.domain.model.DailyPrep
import me.raltatia.dojo2daily.domain.model.DailyRitualState
import me.raltatia.dojo2daily.domain.model.DayMode
import me.raltatia.dojo2daily.domain.model.FailedOperation
import me.raltatia.dojo2daily.domain.model.HabitDefinition
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.model.SweepResult
import me.raltatia.dojo2daily.domain.model.SyncFailure
import me.raltatia.dojo2daily.domain.model.SyncStatus
import me.raltatia.dojo2daily.domain.model.TaskDue
import me.raltatia.dojo2daily.domain.model.isRetiredFreq
import me.raltatia.dojo2daily.domain.model.parseWrittenFreqTarget
import me.raltatia.dojo2daily.domain.repository.BlockEditChanges
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository
import me.raltatia.dojo2daily.domain.repository.FieldEdit
import me.raltatia.dojo2daily.domain.repository.HabitDefChanges
import me.raltatia.dojo2daily.domain.repository.TaskTriageChange
import retrofit2.Response

/**
 * Takes its dependencies through the constructor so tests can swap them. When scope is null, a
 * scope is built on supervisorJob plus Dispatchers.IO. When a scope is passed in, supervisorJob is
 * not part of it, so close() cancels only work in the internally built scope. clockToday fixes
 * what "today" means for observeToday and for every task and habit-definition write. syncFailures
 * is only read here, by the rollback watchers and by observeSyncFailures.
 */
class RoomSyncDailyRitualRepository(
    private val cacheDao: DailyRitualDao,
    private val pendingDao: PendingOperationDao,
    private val api: RitualApi,
    private val syncScheduler: SyncScheduler,
    private val syncFailures: SharedFlow<SyncFailure> = MutableSharedFlow(),
    private val logger: DojoLogger = DojoLogger.default,
    scope: CoroutineScope? = null,
    private val transientReadRetryDelayMs: Long = OfflineFirstRepository.DEFAULT_TRANSIENT_RETRY_DELAY_MS,
    private val clockToday: () -> LocalDate = { LocalDate.now() },
) : DailyRitualRepository {

    /**
     * Fetches the daily prep document for a date and maps the HTTP response
     * to a [ReadOutcome]. Response bodies are always closed.
     */
    private inner class DailyPrepFetcher : DocumentFetcher<LocalDate, DailyPrepResponse> {
        /**
         * Maps one GET into a ReadOutcome. A non-2xx response gives HttpStatus with its code. A
         * 2xx response with a null or blank body gives EmptyBody, a body that fails to deserialise
         * gives Malformed, and an IOException from the call or the body read gives Transport. Any
         * other exception, and cancellation, propagates to the caller.
         */
        override suspend fun fetch(key: LocalDate): ReadOutcome<DailyPrepResponse> {
            val dateKey = key.toString()
            try {
                // execute() blocks the calling thread. refresh wraps this call in Dispatchers.IO;
                // the core decides the context for its own calls.
                val response = api.getDailyPrepRaw(dateKey).execute()
                if (!response.isSuccessful) {
                    // On a failed response, both the error body and the body are closed before
                    // returning. Each close has its own try, so a throwing close is only logged
                    // and cannot hide the HTTP status.
                    try {
                        response.errorBody()?.close()
                    } catch (e: Throwable) {
                        logger.debug(
                            TAG,
                            "errorBody close failed for $dateKey: ${e.message}",
                        )
                    }
                    try {
                        response.body()?.close()
                    } catch (e: Throwable) {
                        logger.debug(
                            TAG,
                            "body close failed for $dateKey: ${e.message}",
                        )
                    }
                    // Only the status code leaves this branch; friendlyMessage later turns it into
                    // user text.
                    return ReadOutcome.HttpStatus(response.code())
                }
                // The body is read inside try so that the finally block closes both bodies even
                // when string() throws. An IOException from that read then reaches the outer catch
                // and becomes Transport.
                val rawBody = try {
                    response.body()?.string()
                } finally {
                    try {
                        response.errorBody()?.close()
                    } catch (e: Throwable) {
                        logger.debug(TAG, "errorBody close failed for $dateKey: ${e.message}")
                    }
                    try {
                        response.body()?.close()
                    } catch (e: Throwable) {
                        logger.debug(TAG, "body close failed for $dateKey: ${e.message}")
                    }
                }
                // Blank means empty or whitespace only; either one is reported as EmptyBody, not
                // as a decode failure.
                if (rawBody.isNullOrBlank()) return ReadOutcome.EmptyBody
                val body = try {
                    // wireJson is the same configuration used for the cache rows and outbox
                    // payloads in this class, so what is fetched here decodes the same way as what
                    // is written there.
                    wireJson.decodeFromString(DailyPrepResponse.serializer(), rawBody)
                } catch (e: SerializationException) {
                    logger.warn(TAG, "fetch($dateKey) deserialisation failed: ${e.message}")
                    // Only SerializationException is mapped to Malformed. Other runtime exceptions
                    // thrown during decoding escape fetch.
                    return ReadOutcome.Malformed(e)
                }
                return ReadOutcome.Success(body)
            } catch (e: CancellationException) {
                // Cancellation must propagate to the caller.
                throw e
            } catch (e: IOException) {
                // Any IOException in the try, whether from connecting or from reading the body,
                // ends here as a Transport outcome.
                return ReadOutcome.Transport(e)
            }
        }
    }

    /**
     * Room-backed document cache keyed by date. Returns [CachedDocument]
     * to match the [DocumentCache] contract.
     */
    private inner class RoomDocumentCache : DocumentCache<LocalDate> {
        /**
         * A null entity, meaning no row for that date, maps to a null CachedDocument, which the
         * core treats as a cache miss.
         */
        override fun observe(key: LocalDate): Flow<CachedDocument?> =
            cacheDao.observe(key.toString()).map { entity ->
                entity?.let { CachedDocument(it.json, it.fetchedAt) }
            }

        /**
         * Cache keys are LocalDate.toString(), the ISO form, which matches the date strings the
         * outbox rows carry.
         */
        override suspend fun get(key: LocalDate): CachedDocument? =
            cacheDao.get(key.toString())?.let { CachedDocument(it.json, it.fetchedAt) }

        /**
         * Upsert replaces any earlier row for the same date, so one date holds at most one cached
         * document.
         */
        override suspend fun put(key: LocalDate, serialized: String, fetchedAt: Long) {
            cacheDao.upsert(DailyRitualCacheEntity(key.toString(), serialized, fetchedAt))
        }

        /**
         * Removes the row for the date; the purge path in toRitualState deletes the same key
         * through cacheDao directly.
         */
        override suspend fun delete(key: LocalDate) {
            cacheDao.delete(key.toString())
        }
    }

    /**
     * Outbox pending-count queries backed by [PendingOperationDao].
     */
    private inner class RoomOutboxQuery : OutboxQuery<LocalDate> {
        /**
         * Counts outbox rows for the date string. The core uses it per key, while
         * observePendingCount is global across all dates.
         */
        override suspend fun pendingCountForKey(key: LocalDate): Int =
            pendingDao.countPendingForDate(key.toString())

        override fun observePendingCount(): Flow<Int> = pendingDao.observePendingCount()
    }

    /**
     * Writes a [PendingOperationEntity] with a fresh UUID, PENDING status and a
     * FIFO-clock timestamp, then fires [SyncScheduler.scheduleSync].
     */
    private suspend fun queueOp(
        date: String,
        operation: OperationType,
        payload: String,
    ) {
        // Every op gets a random UUID id, PENDING status, zero retries and a createdAt from the
        // shared FIFO clock. observeSyncStatus later passes that createdAt, with the head's id, to
        // observeBlockedBehind to count the ops queued behind the head.
        pendingDao.insert(
            PendingOperationEntity(
                id = UUID.randomUUID().toString(),
                operation = operation.toStorageValue(),
                date = date,
                payload = payload,
                status = OperationStatus.PENDING,
                retries = 0,
                createdAt = nextTimestamp(),
            ),
        )
        // Scheduling happens after the insert, so the sync that is started can already see the new
        // row.
        syncScheduler.scheduleSync()
    }

    // Gives code in the same module the DAO this repository writes ops to.
    internal val pendingOperationDao: PendingOperationDao get() = pendingDao




    // Null means not yet fetched. getHabitDefinitions fills it, edits rewrite it only when it is
    // already set, and adds create it from an empty list. All access goes through habitDefsMutex.
    private var cachedHabitDefinitions: List<HabitDefinition>? = null

    // Owned here and cancelled by close(); it is a SupervisorJob, so one failed launched child
    // does not cancel its siblings.
    private val supervisorJob: CompletableJob = SupervisorJob()
    private val scope: CoroutineScope = scope ?: CoroutineScope(supervisorJob + Dispatchers.IO)
    // Taken only by tickHabit, so that its read, toggle, write and queue happen as one step
    // between concurrent ticks.
    private val cacheMutex = Mutex()
    // Guards cachedHabitDefinitions across suspending callers; it is never held across a network
    // request.
    private val habitDefsMutex = Mutex()

    // Kept as a field because refresh calls it directly, besides handing it to the core.
    private val fetcher = DailyPrepFetcher()
    // The core owns reading, staleness, transient retry and document mutation for the date key.
    // DailyPrepCodec turns responses into the serialized string stored in the cache, and the
    // formatter only names the failure class in its log line.
    private val core = OfflineFirstRepository(
        cache = RoomDocumentCache(),
        codec = DailyPrepCodec,
        fetcher = fetcher,
        outbox = RoomOutboxQuery(),
        scope = this.scope,
        transientRetryDelayMs = transientReadRetryDelayMs,
        logger = logger,
        failureLogFormatter = { key, outcome -> "triggerFetch($key) failed: ${outcome::class.simpleName}" },
    )

    // The mapping decodes the cached document into domain objects, so it runs on
    // Dispatchers.Default instead of the collector's dispatcher.
    override fun observeDaily(date: LocalDate): Flow<DailyRitualState> =
        core.observe(date).map { docState ->
            toRitualState(date, docState)
        }.flowOn(Dispatchers.Default)

    // clockToday() is read once when this is called, so a collected flow keeps following that date
    // even after the clock passes midnight.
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
            // Decode, timed and logged when Timing is enabled.
            val prep = Timing.measure(TAG, "cache decode ($date)", logger) { docState.document.toDomain(logger) }
            // The stale flag passes through unchanged from the core, so the UI can show cached
            // data while marking it as old.
            DailyRitualState.Cached(
                prep,
                stale = docState.stale,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled collector is never
            // turned into a cache purge.
            throw e
        } catch (e: Exception) {
            // Any other exception while decoding a cached document is taken as a corrupt row.
            logger.error(TAG,
                "Corrupt cache for $date, purging", e)
            // The purge runs in the repository scope instead of blocking the flow mapping. It
            // deletes the row first and then asks the core to refetch the date. Until new data
            // arrives, this emission shows Loading.
            scope.launch {
                cacheDao.delete(date.toString())
                core.refresh(date)
            }
            // Loading with no payload is returned for the corrupt row itself; the next emission
            // comes from the refreshed or emptied cache.
            DailyRitualState.Loading(null)
        }
        is DocumentState.Failed -> DailyRitualState.Error(
            message = friendlyMessage(docState.failure),
            cached = docState.cached?.toDomainOrNull(),
        )
    }

    // Used only for the cached fallback of a Failed state. A decode failure gives null, so the
    // error is shown without stale content and no purge is triggered.
    private fun DailyPrepResponse.toDomainOrNull(): DailyPrep? = try {
        toDomain(logger)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    // Order matters: 401 and 403 are checked before the 4xx range, and 503 before the 5xx range.
    // For example, 503 reads as busy, 502 as "Server error (HTTP 502)", 404 as "Request rejected
    // (HTTP 404)" and 302 as unexpected.
    private fun friendlyMessage(outcome: ReadOutcome<*>): String = when (outcome) {
          ReadOutcome.EmptyBody ->
              "The server responded successfully but returned no data."
          is ReadOutcome.Malformed ->
              "The app couldn't read the server's response. The app may be out of date — please update."
          is ReadOutcome.HttpStatus -> when {
              outcome.code == 401 || outcome.code == 403 ->
                  "Sign-in expired. Please re-authenticate."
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
    override suspend fun commitHabit(date: LocalDate, blockId: BlockId, text: String?) =
        commitHabit(date, blockId, text, null)

    // The payload carries text and durationMin only when non-null. For example, blockId b1 with
    // text null and durationMin 20 becomes {"blockId":"b1","durationMin":20}. The cache patch uses
    // only the text; the duration goes to the server alone.
    override suspend fun commitHabit(
        date: LocalDate,
        blockId: BlockId,
        text: String?,
        durationMin: Int?,
    ) {
        val dateStr = date.toString()
        logger.debug(TAG,
            "commitHabit(${blockId.value}, text=$text, durationMin=$durationMin) for $dateStr")

        // Queue the COMMIT op for sync.
        val payload = buildJsonObject {
            put("blockId", blockId.value)
            if (text != null) put("text", text)
            if (durationMin != null) put("durationMin", durationMin)
        }.toString()
        // The op is queued before the cache patch, so it stays queued even if the patch later
        // fails and is only logged.
        queueOp(
            date = dateStr,
            operation = OperationType.COMMIT,
            payload = payload,
        )

        // Update the cached document optimistically.
        mutateCacheLogged("commit(${blockId.value})", date) { prep ->
            commitHabitTransform(prep, blockId.value, text)
        }
    }



    /**
     * Pure transform used by [commitHabit].
     */
    private fun commitHabitTransform(
        prep: DailyPrepResponse,
        blockId: String,
        text: String?,
    ): DailyPrepResponse {
        // Returns the prep unchanged when the block id has no cached habit, or when the habit is
        // already selected. Committing the same habit twice therefore changes the cache only once.
        val selectableName = habitNameFor(prep, blockId) ?: return prep
        val currentHabits = prep.selectedHabits ?: emptyList()
        if (currentHabits.contains(selectableName)) return prep
        // The waypoint is inserted only on structured days and only when no block waypoint already
        // carries the same label; otherwise the list comes back as is.
        val updatedWaypoints = insertHabitWaypoint(prep, selectableName, text)
        return prep.copy(
            waypoints = updatedWaypoints,
            selectedHabits = currentHabits + selectableName,
        )
    }

    // Mirrors commitHabit. It queues UNCOMMIT with only the block id, then removes the habit from
    // selectedHabits and its block waypoint from the cache.
    override suspend fun uncommitHabit(
        date: LocalDate,
        blockId: BlockId,
    ) {
        val dateStr = date.toString()
        logger.debug(TAG, "uncommitHabit(${blockId.value}) for $dateStr")
        queueOp(
            dateStr,
            OperationType.UNCOMMIT,
            buildJsonObject { put("blockId", blockId.value) }.toString(),
        )
        mutateCacheLogged("uncommit(${blockId.value})", date) { prep ->
            val selectableName = habitNameFor(prep, blockId.value) ?: return@mutateCacheLogged prep
            val currentHabits = prep.selectedHabits ?: emptyList()
            // A habit that is not selected leaves the cache untouched, so a repeated uncommit is a
            // no-op in the cache while still queueing an op each time.
            if (!currentHabits.contains(selectableName)) return@mutateCacheLogged prep
            prep.copy(
                waypoints = removeHabitWaypoint(prep.waypoints, selectableName),
                selectedHabits = currentHabits - selectableName,
            )
        }
    }

    // The lock makes the toggle computed from the cache and the queued TICK payload agree. Two
    // quick ticks on a habit that starts unticked queue ticked=true and then ticked=false, in that
    // order.
    override suspend fun tickHabit(
        date: LocalDate,
        blockId: BlockId,
    ) {
        val dateStr = date.toString()
        cacheMutex.withLock {
            // This computes the new ticked value from the cached row, writes it and returns it.
            // The cache write happens before the op is queued here, unlike most other writes.
            val ticked = resolveTickTargetAndWriteLocked(dateStr, blockId.value)
            logger.debug(TAG, "tickHabit(${blockId.value}) → ticked=$ticked for $dateStr")
            // The payload carries the explicit target value, not a toggle instruction, so
            // replaying the op cannot flip the state twice.
            queueOp(
                dateStr,
                OperationType.TICK,
                buildJsonObject {
                    put("blockId", blockId.value)
                    put("ticked", ticked)
                }.toString(),
            )
        }
    }

    // Queues COMMIT and then TICK. The second op gets the later createdAt, so the commit sits
    // ahead of the tick in the outbox. Unlike tickHabit, the tick is forced to true rather than
    // toggled.
    override suspend fun completeHabitInline(
        date: LocalDate,
        blockId: BlockId,
    ) {
        val dateStr = date.toString()
        logger.debug(TAG, "completeHabitInline(${blockId.value}) for $dateStr")
        queueOp(
            dateStr,
            OperationType.COMMIT,
            buildJsonObject { put("blockId", blockId.value) }.toString(),
        )
        queueOp(
            dateStr,
            OperationType.TICK,
            buildJsonObject {
                put("blockId", blockId.value)
                put("ticked", true)
            }.toString(),
        )
        // The cache patch selects the habit if needed and sets ticked=true on every habit entry
        // with this block id.
        mutateCacheLogged("completeHabitInline(${blockId.value})", date) { prep ->
            val selectableName = habitNameFor(prep, blockId.value) ?: return@mutateCacheLogged prep
            val currentHabits = prep.selectedHabits ?: emptyList()
            val withSelection =
                if (currentHabits.contains(selectableName)) {
                    prep
                } else {
                    prep.copy(selectedHabits = currentHabits + selectableName)
                }
            val updatedHabits =
                withSelection.habits.map { info ->
                    if (info.blockId == blockId.value) info.copy(ticked = true) else info
                }
            val withTick = withSelection.copy(habits = updatedHabits)
            // Only structured days place the habit on the waypoint list
            if (withTick.dayMode == "structured") {
                withTick.copy(waypoints = insertHabitWaypoint(withTick, selectableName, null))
            } else {
                withTick
            }
        }
    }


  // completedAt is formatted as lowercase 12-hour time; for example, 19:05 becomes "7:05pm". When
  // completedAt is null the payload has no completedAt key.
  override suspend fun retconHabit(date: LocalDate, blockId: BlockId, completedAt: LocalTime?) {
    val dateStr = date.toString()
    val completedStr = completedAt?.formatRetconTime()
    logger.debug(TAG, "retconHabit(${blockId.value}, completedAt=$completedStr) for $dateStr")
    queueOp(dateStr, OperationType.RETCON, buildJsonObject {
      put("blockId", blockId.value)
      if (completedStr != null) put("completedAt", completedStr)
    }.toString())
    mutateCacheLogged("retcon(${blockId.value})", date) { cached ->
      val updatedHabits = cached.habits.map {
        // Each retcon adds one to the completed count of the matching habit, whether or not a time
        // was given.
        if (it.blockId == blockId.value) it.copy(completed = it.completed + 1) else it
      }
      val name = habitNameFor(cached, blockId.value)
      // With a set completion time on a structured day, the habit is also logged as a
      // waypoint at that minute of the day.
      val waypoints = if (completedAt != null && cached.dayMode == "structured" && name != null) {
        // The waypoint is placed at minutes since midnight; for example, 19:05 gives 19*60+5 =
        // 1145, which insertHabitWaypoint formats back to "19:05" and marks with retcon=true.
        insertHabitWaypoint(
          cached.copy(habits = updatedHabits), name, null,
          completedAt.hour * 60 + completedAt.minute,
        )
      } else {
        cached.waypoints
      }
      // Both the count and the waypoint list come from this one transform, so they are written to
      // the cache together.
      cached.copy(habits = updatedHabits, waypoints = waypoints)
    }
  }

  // Queues UNDO_RETCON and takes one from the habit's completed count in the cache.
  override suspend fun undoRetconHabit(date: LocalDate, blockId: BlockId) {
    val dateStr = date.toString()
    logger.debug(TAG, "undoRetconHabit(${blockId.value}) for $dateStr")
    queueOp(dateStr, OperationType.UNDO_RETCON, buildJsonObject {
      put("blockId", blockId.value)
    }.toString())
    mutateCacheLogged("undoRetcon(${blockId.value})", date) { cached ->
      val habits = cached.habits.map {
        // The retcon's count is taken back.
        if (it.blockId == blockId.value) it.copy(completed = (it.completed - 1).coerceAtLeast(0)) else it
      }
      cached.copy(habits = habits)
    }
  }

  // Unlike retconHabit, the completion time is required here and always goes into the payload.
  override suspend fun retconBlock(date: LocalDate, blockId: BlockId, completedAt: LocalTime) {
    val dateStr = date.toString()
    val completedStr = completedAt.formatRetconTime()
    logger.debug(TAG, "retconBlock(${blockId.value}, $completedStr) for $dateStr")
    queueOp(dateStr, OperationType.RETCON_BLOCK, buildJsonObject {
      put("blockId", blockId.value)
      put("completedAt", completedStr)
    }.toString())
    mutateCacheLogged("retconBlock(${blockId.value})", date) { cached ->
      val waypoints = cached.waypoints.map {
        if (it.blockId == blockId.value) it.copy(completed = true, retcon = true) else it
      }
      cached.copy(waypoints = waypoints)
    }
  }

  // Queues UNDO_RETCON_BLOCK and reverses retconBlock in the cache, with the different handling
  // for instant-log markers shown below.
  override suspend fun undoRetconBlock(date: LocalDate, blockId: BlockId) {
    val dateStr = date.toString()
    logger.debug(TAG, "undoRetconBlock(${blockId.value}) for $dateStr")
    queueOp(dateStr, OperationType.UNDO_RETCON_BLOCK, buildJsonObject {
      put("blockId", blockId.value)
    }.toString())
    mutateCacheLogged("undoRetconBlock(${blockId.value})", date) { cached ->
      val waypoints = cached.waypoints.map { waypoint ->
        if (waypoint.blockId != blockId.value) return@map waypoint
        // Waypoints with an actualMin are mapped to null here and dropped by filterNotNull
        // below.
        if (waypoint.actualMin != null) {
          // An instant-log marker is removed from the cache instead of being un-completed.
          return@map null
        }
        waypoint.copy(
          completed = false,
          retcon = null,
        )
      }.filterNotNull()
      // Only the waypoint list changes; habits and selections stay as they are.
      cached.copy(waypoints = waypoints)
    }
  }


    // ── Block actions ─────────────────────────────────────────────────────────

    /**
     * Queues a load cycle op and optimistically updates the block's load field in the cache.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block ID whose load is being cycled.
     * @param load    The new load value to apply optimistically.
     */
    override suspend fun cycleBlockLoad(date: LocalDate, blockId: BlockId, load: String) {
        // The load string is applied as given; this method does not compute the next value in any
        // cycle.
        val dateStr = date.toString()
        logger.debug(TAG, "cycleBlockLoad(${blockId.value}, $load) for $dateStr")
        queueOp(
            date      = dateStr,
            operation = OperationType.CYCLE_BLOCK_LOAD,
            payload   = buildJsonObject { put("blockId", blockId.value); put("load", load) }.toString(),
        )
        // Every waypoint sharing the block id gets the new load; other fields stay as they are.
        mutateCacheLogged("cycleBlockLoad(${blockId.value})", date) { prep ->
            prep.copy(waypoints = prep.waypoints.map { wp ->
                if (wp.blockId == blockId.value) wp.copy(load = load) else wp
            })
        }
    }

    /**
     * Queues a block completion op and optimistically marks the block done in the cache.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block ID to mark complete.
     */
    override suspend fun completeBlock(date: LocalDate, blockId: BlockId) {
        // Sets completed=true on every waypoint with this block id. Unlike retconBlock, it does
        // not set the retcon flag.
        val dateStr = date.toString()
        logger.debug(TAG, "completeBlock(${blockId.value}) for $dateStr")
        queueOp(
            date      = dateStr,
            operation = OperationType.COMPLETE_BLOCK,
            payload   = buildJsonObject { put("blockId", blockId.value) }.toString(),
        )
        mutateCacheLogged("completeBlock(${blockId.value})", date) { prep ->
            prep.copy(waypoints = prep.waypoints.map { wp ->
                if (wp.blockId == blockId.value) wp.copy(completed = true) else wp
            })
        }
    }

    /**
     * Queues an undo block completion op and optimistically marks the block not-done in the cache.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block ID whose done flag is being cleared.
     */
    override suspend fun undoCompleteBlock(date: LocalDate, blockId: BlockId) {
        // Only the completed flag is cleared; a retcon flag set earlier stays.
        val dateStr = date.toString()
        logger.debug(TAG, "undoCompleteBlock(${blockId.value}) for $dateStr")
        queueOp(
            date      = dateStr,
            operation = OperationType.UNDO_COMPLETE_BLOCK,
            payload   = buildJsonObject { put("blockId", blockId.value) }.toString(),
        )
        mutateCacheLogged("undoCompleteBlock(${blockId.value})", date) { prep ->
            prep.copy(waypoints = prep.waypoints.map { wp ->
                if (wp.blockId == blockId.value) wp.copy(completed = false) else wp
            })
        }
    }

    /**
     * Queues an edit waypoint op and optimistically updates the text in the cache.
     *
     * If the new text carries a time anchor, block waypoints also take their start time and
     * day offset from it; the anchor itself (or null) is stored as the start label.
     *
     * @param date    The date of the daily prep being mutated.
     * @param blockId The block id of the waypoint being edited.
     * @param text    The new waypoint label text.
     */
    override suspend fun editWaypoint(date: LocalDate, blockId: BlockId, text: String) {
        // The whole text becomes the label of every waypoint with this block id, and the extracted
        // anchor, or null when there is none, becomes its anchor. Start and day offset change only
        // for "block" waypoints, and only when the anchor normalises.
        val dateStr = date.toString()
        logger.debug(TAG, "editWaypoint(${blockId.value}, text='$text') for $dateStr")
        queueOp(
            date      = dateStr,
            operation = OperationType.EDIT_WAYPOINT,
            payload   = buildJsonObject { put("blockId", blockId.value); put("text", text) }.toString(),
        )
        mutateCacheLogged("editWaypoint(${blockId.value})", date) { prep ->
            val newAnchor = extractAtTime(text)
            // A text without an anchor, or with one that fails to normalise, gives null here, and
            // start and dayOffset then keep their cached values.
            val anchorSplit: NormalisedStartAt? = newAnchor?.let { normaliseStartAtWithOffset(it) }
            prep.copy(waypoints = prep.waypoints.map { wp: WaypointDto ->
                if (wp.blockId != blockId.value) return@map wp
                // Non-block waypoints keep their start even when the new text carries a valid
                // anchor.
                val useAnchor = anchorSplit != null && wp.type == "block"
                wp.copy(
                    label = text,
                    start = if (useAnchor) anchorSplit!!.time else wp.start,
                    dayOffset = if (useAnchor) anchorSplit!!.dayOffset else wp.dayOffset,
                    anchor = newAnchor,
                )
            })
        }
    }


    // The op is queued even when the waypoint is not in the cache, so the server still receives
    // the delete.
    override suspend fun deleteWaypoint(date: LocalDate, blockId: BlockId) {
        val dateStr = date.toString()
        logger.debug(TAG, "deleteWaypoint(${blockId.value}) for $dateStr")

        queueOp(
            date = dateStr,
            operation = OperationType.DELETE_WAYPOINT,
            payload = kotlinx.serialization.json.buildJsonObject {
                put("blockId", blockId.value)
            }.toString(),
        )

        mutateCacheLogged("deleteWaypoint(${blockId.value})", date) { prep ->
            // Locate the waypoint being removed so its label can be
            // retracted from selectedHabits too.
            val target = prep.waypoints.find { it.blockId == blockId.value }
            if (target == null) {
                // The waypoint isn't in the cache: leave it unchanged. The op
                // has still been queued above.
                logger.warn(
                    TAG,
                    "deleteWaypoint blockId=${blockId.value} not found for $dateStr — cache unchanged, op still queued",
                )
                return@mutateCacheLogged prep
            }
            // Both the raw label and the label with its anchor stripped are removed from
            // selectedHabits. A habit selected under its bare name therefore also goes when its
            // waypoint label carries an anchor.
            val strippedLabel = stripAtTime(target.label)
            prep.copy(
                waypoints = prep.waypoints.filter { it.blockId != blockId.value },
                selectedHabits = prep.selectedHabits.orEmpty()
                    .filterNot { it == target.label || it == strippedLabel },
            )
        }
    }

    // Unlike most writes, the cache is patched before the op is queued. The rollback watcher is
    // registered last, once the op exists.
    override suspend fun addBlock(date: LocalDate, block: BlockDef) {
        val dateStr = date.toString()
        logger.debug(TAG, "addBlock(${block.label}, ${block.blockId}) for $dateStr")

        // Synthesise the new waypoint locally so it appears in the cache
        // before the op is queued. When no waypoint can be synthesised the
        // cache stays unchanged and the op is still queued.
        mutateCacheLogged("addBlock(${block.blockId})", date) { prep ->
            val newWp = synthesiseBlockWaypoint(block, prep.waypoints)
                ?: return@mutateCacheLogged prep
            // Insert before `end` so the journey stays Start → ... → End.
            val endIdx = prep.waypoints.indexOfFirst { it.type == "end" }
            // Example: waypoints [start, block, end] give endIdx 2, so the new block goes in at
            // index 2 and the list becomes [start, block, new, end]. Without an end waypoint it is
            // appended.
            val insertAt = if (endIdx == -1) prep.waypoints.size else endIdx
            prep.copy(
                waypoints = prep.waypoints.toMutableList().apply {
                    add(insertAt, newWp)
                },
            )
        }

        // The payload is the full block definition as BlockDefDto, not a field-by-field object
        // like the other ops.
        queueOp(
            date = dateStr,
            operation = OperationType.ADD_BLOCK,
            payload = wireJson.encodeToString(BlockDefDto.serializer(), block.toDto()),
        )
        // The watcher removes this block's waypoint again if an ADD_BLOCK failure for this date
        // and block id arrives on syncFailures.
        watchForRollback(date, block.blockId)
    }

    // The choice depends on the cached prep. If the day already has a daily note, the appointment
    // becomes a normal ADD_BLOCK. Otherwise it is queued as a ritual submission that carries only
    // this block.
    override suspend fun addAppointment(date: LocalDate, block: BlockDef) {
        val dateStr = date.toString()
        // When a DailyNote is already cached for this date, the appointment
        // goes through addBlock; otherwise a SUBMIT_RITUAL is queued that
        // scaffold-creates the day.
        if (cachedDailyNoteExists(dateStr)) {
            addBlock(date, block)
            return
        }

        logger.debug(
            TAG,
            "addAppointment scaffold-create(${block.label}, ${block.blockId}) for $dateStr",
        )

        // Null dayMode and kagami and an empty habit list mean this submission carries nothing but
        // the block.
        val request = RitualSubmission(
            dayMode = null,
            kagami = null,
            selectedHabits = emptyList(),
            blocks = listOf(block),
        )
        // The request is encoded to a JSON string and stored under "request" as a string value,
        // the same payload shape that submitRitual queues.
        queueOp(
            date = dateStr,
            operation = OperationType.SUBMIT_RITUAL,
            payload = kotlinx.serialization.json.buildJsonObject {
                put(
                    "request",
                    wireJson.encodeToString(
                        DailyCompleteRequest.serializer(),
                        request.toDto(),
                    ),
                )
            }.toString(),
        )

        // Insert the new waypoint before `end` when one can be synthesised.
        mutateCacheLogged("addAppointment(${block.blockId})", date) { prep ->
            val newWp = synthesiseBlockWaypoint(block, prep.waypoints)
                ?: return@mutateCacheLogged prep
            val endIdx = prep.waypoints.indexOfFirst { it.type == "end" }
            val insertAt = if (endIdx == -1) prep.waypoints.size else endIdx
            prep.copy(
                waypoints = prep.waypoints.toMutableList().apply {
                    add(insertAt, newWp)
                },
            )
        }
    }


    /**
     * Whether the cached [date]'s response carries a daily note. A cache miss
     * counts as "no note"; an undecodable cache row is treated the same way
     * (and logged).
     */
    private suspend fun cachedDailyNoteExists(date: String): Boolean {
        // Reads the DAO directly instead of going through the core, and decodes the full response
        // only to read dailyNoteExists.
        val cached = cacheDao.get(date)
        if (cached == null) {
            logger.debug(
                TAG,
                "addAppointment($date): no cached prep — treating as note-less",
            )
            return false
        }
        return try {
            wireJson.decodeFromString(DailyPrepResponse.serializer(), cached.json).dailyNoteExists
        } catch (e: CancellationException) {
            // Cancellation is rethrown; every other decode failure counts as no daily note.
            throw e
        } catch (e: Exception) {
            logger.warn(
                TAG,
                "addAppointment($date): undecodable cache, treating as note-less: ${e.message}",
            )
            false
        }
    }

    /**
     * Removes the synthesised block waypoint when the matching ADD_BLOCK queue
     * op fails.
     */
    private fun watchForRollback(date: LocalDate, blockId: BlockId) = core.watchForRollback(
        failures = syncFailures,
        key = date,
        predicate = { it.opType == OperationType.ADD_BLOCK && it.blockId == blockId && it.date == date },
        rollback = { prep -> prep.copy(waypoints = prep.waypoints.filterNot { it.blockId == blockId.value }) },
    )

    /**
     * Builds the optimistic waypoint for a newly added block. Returns null when
     * the inherited day offset exceeds the ceiling of 9.
     */
    private fun synthesiseBlockWaypoint(
        block: BlockDef,
        existing: List<WaypointDto>,
    ): WaypointDto? {
        // Canonicalise `start_at` and extract day_offset; a malformed value is
        // kept as-is for both start and anchor.
        val normalised = block.startAt?.let { normaliseStartAtWithOffset(it) }
        // Three cases, in order. A start_at that normalises gives its time, its day offset and its
        // canonical form as the anchor. A start_at that does not normalise is kept raw with offset
        // 0. Without start_at, the block inherits start and offset from the first "end" waypoint,
        // or failing that from the last "block" waypoint.
        val (start, dayOffset, anchor) = when {
            normalised != null -> Triple(normalised.time, normalised.dayOffset, normalised.canonical)
            block.startAt != null -> Triple(block.startAt, 0, block.startAt)
            else -> {
                // With neither an end nor a block waypoint in the list, the block starts at 09:00
                // on offset 0 with no anchor.
                val lastEnd = existing.firstOrNull { it.type == "end" }
                    ?: existing.lastOrNull { it.type == "block" }
                    ?: return Triple("09:00", 0, null).let { (s, d, a) ->
                        WaypointDto(
                            label = block.label,
                            start = s,
                            dayOffset = d,
                            durationMin = block.durationMin,
                            load = block.load,
                            type = "block",
                            anchor = a,
                            blockId = block.blockId.value,
                            blockType = block.blockType.takeIf { it != "timebox" },
                            description = block.description,
                            travel = block.travel,
                            taskRef = block.taskRef,
                        )
                    }
                // Beyond this ceiling no optimistic row is drawn; the refresh supplies it.
                if (lastEnd.dayOffset > 9) {
                    // Example: an inherited dayOffset of 10 returns null, and callers then leave
                    // the cache unchanged.
                    logger.warn(
                        TAG,
                        "synthesiseBlockWaypoint(${block.blockId.value}): inherited day_offset=${lastEnd.dayOffset} exceeds the <NDM> ceiling of 9 — skipping the optimistic row; the refresh will supply it",
                    )
                    return null
                }
                // An inherited start has no anchor, since the user gave no start time.
                Triple(lastEnd.start, lastEnd.dayOffset, null)
            }
        }
        // A blockType of "timebox" is stored as null on the waypoint; any other type is kept.
        return WaypointDto(
            label = block.label,
            start = start,
            dayOffset = dayOffset,
            durationMin = block.durationMin,
            load = block.load,
            type = "block",
            anchor = anchor,
            blockId = block.blockId.value,
            blockType = block.blockType.takeIf { it != "timebox" },
            description = block.description,
            travel = block.travel,
            taskRef = block.taskRef,
        )
    }

    /**
     * Re-edit a ritual block in three steps:
     *   1. queue the EDIT_BLOCK op (durable intent),
     *   2. patch the cache so the row reflects the change instantly,
     *   3. register a rollback watcher to revert if the op fails.
     */
    override suspend fun editBlock(date: LocalDate, blockId: BlockId, changes: BlockEditChanges) {
        // editBlock queues the op first, then patches the cache; see the KDoc above for the three
        // steps.
        val dateStr = date.toString()

        // Canonicalise start_at: null = unchanged, "" = explicit clear, a
        // malformed value is logged and omitted from the change set.
        val normalised: NormalisedStartAt? = changes.startAt?.takeIf { it.isNotEmpty() }?.let { raw ->
            normaliseStartAtWithOffset(raw) ?: run {
                logger.warn(
                    TAG,
                    "editBlock(${blockId.value}): malformed start_at '$raw' — omitted from the change set",
                )
                null
            }
        }
        // Three states for the wire and the patch: null leaves start unchanged, "" clears it, and
        // any other value is the canonical form. A malformed input also gives null, so it behaves
        // like unchanged.
        val canonicalStartAt: String? = when {
            changes.startAt == null -> null
            changes.startAt.isEmpty() -> ""
            else -> normalised?.canonical
        }

        logger.debug(TAG, "editBlock(${blockId.value}, changes=$changes) for $dateStr")
        // Wire build: each non-null change becomes a key on the payload; absent
        // fields are absent on the wire.
        val payload = buildJsonObject {
            put("blockId", blockId.value)
            changes.label?.let { put("label", it) }
            changes.blockType?.let { put("blockType", it) }
            canonicalStartAt?.let { put("startAt", it) }
            changes.durationMin?.let { put("durationMin", it) }
            changes.load?.let { put("load", it) }
            changes.description?.let { put("description", it) }
            changes.travel?.let { put("travel", it) }
        }.toString()
        // Queued before the patch, so a patch failure that is only logged still leaves the op in
        // the outbox.
        queueOp(dateStr, OperationType.EDIT_BLOCK, payload)

        // Optimistic cache patch — only touch the block whose blockId matches,
        // and snapshot the pre-patch row for the rollback watcher.
        var previous: WaypointDto? = null
        // start falls back to the cached start whenever normalised is null, so a clear leaves
        // start as it was but resets dayOffset to 0 and the anchor to null.
        mutateCacheLogged("editBlock(${blockId.value})", date) { prep ->
            val target = prep.waypoints.firstOrNull { it.blockId == blockId.value } ?: return@mutateCacheLogged prep
            previous = target
            prep.copy(
                waypoints = prep.waypoints.map { wp ->
                    if (wp.blockId != blockId.value) wp else wp.copy(
                        label = changes.label ?: wp.label,
                        start = normalised?.time ?: wp.start,
                        dayOffset = when {
                            // When canonicalStartAt is "" normalised is null, giving offset 0. A
                            // valid start_at takes its parsed offset.
                            canonicalStartAt == null -> wp.dayOffset
                            normalised == null -> 0
                            else -> normalised.dayOffset
                        },
                        durationMin = changes.durationMin ?: wp.durationMin,
                        load = changes.load ?: wp.load,
                        blockType = changes.blockType ?: wp.blockType,
                        description = when (val d = changes.description) {
                            null -> wp.description
                            "" -> null
                            else -> d
                        },
                        travel = changes.travel ?: wp.travel,
                        anchor = when (canonicalStartAt) {
                            null -> wp.anchor
                            "" -> null
                            else -> canonicalStartAt
                        },
                    )
                },
            )
        }

        // Only watch when the cache held a matching row; otherwise nothing was
        // shown, so there is nothing to revert.
        previous?.let { watchForEditBlockRollback(date, blockId, it) }
    }

    /**
     * Restores the pre-edit row when the matching EDIT_BLOCK queue op fails.
     */
    private fun watchForEditBlockRollback(
        date: LocalDate,
        blockId: BlockId,
        snapshot: WaypointDto,
    ) = core.watchForRollback(
        failures = syncFailures,
        key = date,
        predicate = { it.opType == OperationType.EDIT_BLOCK && it.blockId == blockId && it.date == date },
        rollback = { prep -> prep.copy(waypoints = prep.waypoints.map { if (it.blockId == blockId.value) snapshot else it }) },
    )


    // A direct POST that is never queued. The result is true only when a 2xx response with a body
    // was merged into the cache. A transport error, an unreadable response, a non-2xx status and
    // an empty body each give false after a warning.
    override suspend fun reflowDay(date: LocalDate): Boolean {
        val dateStr = date.toString()
        logger.debug(TAG, "reflowDay($dateStr) — direct POST, never queued (B8)")
        val response = try {
            // execute() blocks, so the call runs on Dispatchers.IO.
            withContext(Dispatchers.IO) { api.reflowDay(dateStr).execute() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            logger.warn(TAG, "reflowDay($dateStr): could not reach the server — ${e.message}")
            return false
        } catch (e: Exception) {
            logger.warn(TAG, "reflowDay($dateStr): unreadable response — ${e.message}")
            return false
        }
        if (!response.isSuccessful) {
            logger.warn(TAG, "reflowDay($dateStr) failed: HTTP ${response.code()}")
            return false
        }
        val rebuild = response.body() ?: run {
            logger.warn(
                TAG,
                "reflowDay($dateStr): HTTP ${response.code()} with no body — nothing to apply",
            )
            return false
        }
        // The merge goes through mutateCacheLogged, so a failed cache write is logged while true
        // is still returned.
        applyReflowRebuild(date, rebuild)
        return true
    }

    /**
     * Merges a reflow rebuild into the cached prep: each cached waypoint whose block id
     * was rebuilt takes the rebuilt start, day offset and anchor, and the prep's burn
     * rate is replaced by the rebuild's whole-day value. Cached waypoints without a
     * rebuilt counterpart are left as they are.
     */
    private suspend fun applyReflowRebuild(date: LocalDate, rebuild: WaypointsRebuildResponse) {
        // Rebuilt waypoints without a block id cannot be matched and are left out. If two share an
        // id, toMap keeps the last one.
        val rebuiltByBlockId = rebuild.waypoints
            .mapNotNull { dto -> dto.blockId?.let { it to dto } }
            .toMap()
        val burnRate = rebuild.burnRate
        logger.debug(
            TAG,
            "reflowDay($date): merging burn_rate=$burnRate over " +
                "${rebuiltByBlockId.size} rebuilt block(s)",
        )
        // burnRate is replaced on every merge, even when no cached waypoint matched a rebuilt id.
        mutateCacheLogged("reflowDay($date)", date) { prep ->
            prep.copy(
                waypoints = prep.waypoints.map { waypoint ->
                    val rebuilt = waypoint.blockId?.let { rebuiltByBlockId[it] }
                    // A cached waypoint without a block id, or with one the rebuild lacks, keeps
                    // its start, offset and anchor.
                    if (rebuilt == null) {
                        waypoint
                    } else {
                        waypoint.copy(
                            start = rebuilt.start,
                            dayOffset = rebuilt.dayOffset,
                            anchor = rebuilt.anchor,
                            // Keep the cached actual when the rebuild carries none.
                            actualMin = rebuilt.actualMin ?: waypoint.actualMin,
                        )
                    }
                },
                burnRate = burnRate,
            )
        }
    }

    /**
     * The clock-local day that task writes are stamped against.
     */
    private fun taskDate(): LocalDate = clockToday()

    // Task writes are stamped with today's date; this sets the task state to "done".
    override suspend fun completeTask(id: String) = editTaskState(id, "done")

    // Same path as completeTask, with state "dropped".
    override suspend fun dropTask(id: String) = editTaskState(id, "dropped")

    // Queues EDIT_TASK for today and then removes the task from today's cached tasksDue, whichever
    // target state was given.
    private suspend fun editTaskState(id: String, state: String) {
        val date = taskDate()
        logger.debug(TAG, "editTaskState($id, state=$state) for $date")
        // Queue the edit, then drop the task from the cached prep.
        queueOp(
            date = date.toString(),
            operation = OperationType.EDIT_TASK,
            payload = buildJsonObject {
                put("task_id", id)
                put("state", state)
            }.toString(),
        )
        mutateCacheLogged("editTaskState($id, $state)", date) { prep ->
            val remaining = prep.tasksDue.filterNot { task -> task.id == id }
            // An unchanged size means no task had this id, so the cache is left as it was and the
            // op is still queued.
            if (remaining.size == prep.tasksDue.size) {
                logger.warn(
                    TAG,
                    "editTaskState: no cached task $id on $date — cache unchanged, op still queued",
                )
                prep
            } else {
                prep.copy(tasksDue = remaining)
            }
        }
    }

    // Queues EDIT_TASK with state "open" and puts the task back into today's cached list at the
    // given position.
    override suspend fun restoreTask(task: TaskDue, atIndex: Int) {
        // A restore is queued as an EDIT_TASK that sets the task back to open; a task
        // without a server id cannot be addressed and is skipped.
        val id = task.id ?: run {
            logger.warn(
                TAG,
                "restoreTask('${task.task}') has no server id — nothing to restore, nothing queued",
            )
            return
        }
        val date = taskDate()
        logger.debug(TAG, "restoreTask($id, atIndex=$atIndex) for $date")
        queueOp(
            date = date.toString(),
            operation = OperationType.EDIT_TASK,
            payload = buildJsonObject {
                put("task_id", id)
                put("state", "open")
            }.toString(),
        )
        mutateCacheLogged("restoreTask($id)", date) { prep -> restoreTaskInPrep(atIndex, id, task, prep) }
    }



    // Inserts the task at the clamped index, unless a task with the same id is already present.
    private fun restoreTaskInPrep(atIndex: Int, id: String, task: TaskDue, prep: DailyPrepResponse): DailyPrepResponse {
        // A task already present with this id is not inserted twice.
        if (prep.tasksDue.any { it.id == id }) return prep
        // The index is clamped to the list. For example, atIndex 7 with 3 tasks inserts at 3, the
        // end, and atIndex -2 inserts at 0.
        val index = atIndex.coerceIn(0, prep.tasksDue.size)
        val tasks = prep.tasksDue.toMutableList().apply { add(index, task.toDto()) }
        return prep.copy(tasksDue = tasks)
    }

    // Delegates with no due date and no notes, so neither key appears in the payload.
    override suspend fun addTask(title: String) = addTask(title, due = null, notes = null)

    // Only queued; the cached prep gets no new task. The due date is written in ISO form and notes
    // as a JSON array of strings.
    override suspend fun addTask(title: String, due: LocalDate?, notes: List<String>?) {
        val today = taskDate()
        logger.debug(TAG, "addTask('$title', due=$due, notes=$notes) for $today")
        queueOp(
            date = today.toString(),
            operation = OperationType.ADD_TASK,
            payload = buildJsonObject {
                put("title", title)
                if (due != null) put("due", due.toString())
                if (notes != null) putJsonArray("notes") { notes.forEach { add(it) } }
            }.toString(),
        )
    }

    // The whole change list goes out as one TRIAGE_TASKS op; the cache is not patched.
    override suspend fun triageTasks(changes: List<TaskTriageChange>) {
        val today = taskDate()
        logger.debug(TAG, "triageTasks(${changes.size} change(s)) for $today")
        queueOp(
            date = today.toString(),
            operation = OperationType.TRIAGE_TASKS,
            payload = wireJson.encodeToString(
                TriageRequest.serializer(),
                TriageRequest(changes.map { it.toDto() }),
            ),
        )
    }

    /**
     * One-shot, direct POST /sweep; never queued in the outbox. A 503 means the server is busy,
     * any other failure is reported as unreachable.
     */
    override suspend fun sweepTasks(): SweepResult {
        logger.debug(TAG, "sweepTasks() — direct POST, never queued (B8 shape)")
        val response = try {
            withContext(Dispatchers.IO) { api.sweepTasks().execute() }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (transport: IOException) {
            logger.warn(TAG, "sweepTasks: could not reach the server — ${transport.message}")
            return SweepResult.Unreachable
        } catch (decoding: Exception) {
            logger.warn(TAG, "sweepTasks: unreadable response — ${decoding.message}")
            return SweepResult.Unreachable
        }
        // 503 is checked before isSuccessful and reported as Busy. Every other non-2xx status is
        // reported as Unreachable.
        if (response.code() == HTTP_SERVICE_UNAVAILABLE) {
            logger.warn(TAG, "sweepTasks: HTTP $HTTP_SERVICE_UNAVAILABLE — vault lock held")
            return SweepResult.Busy
        }
        if (!response.isSuccessful) {
            logger.warn(TAG, "sweepTasks failed: HTTP ${response.code()}")
            return SweepResult.Unreachable
        }
        val body = response.body() ?: run {
            logger.warn(TAG, "sweepTasks: HTTP ${response.code()} with no body — nothing to report")
            return SweepResult.Unreachable
        }
        // Only a 2xx response with a body is mapped to a domain result.
        return SweepResult.Success(body.toDomain())
    }

    /**
     * Habit definitions are fetched directly from the server. Once fetched successfully, they are
     * kept in an in-memory cache; failures are thrown and never cached.
     */
    override suspend fun getHabitDefinitions(): List<HabitDefinition> {
        // The lock covers only reading the field, not the request. Two callers that both find it
        // empty each send a GET, and whichever result is written last is kept.
        habitDefsMutex.withLock { cachedHabitDefinitions }?.let { return it }

        logger.debug(TAG, "getHabitDefinitions() — direct GET, in-memory cache only (v1)")
        val response = try {
            withContext(Dispatchers.IO) { api.getHabitDefinitions().execute() }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (transport: IOException) {
            logger.warn(TAG, "getHabitDefinitions: could not reach the server — ${transport.message}")
            // Failures are rethrown rather than cached, so the next call tries the network again.
            throw transport
        } catch (decoding: Exception) {
            logger.warn(TAG, "getHabitDefinitions: unreadable response — ${decoding.message}")
            throw decoding
        }
        if (!response.isSuccessful) {
            logger.warn(TAG, "getHabitDefinitions failed: HTTP ${response.code()}")
            // A non-2xx status is thrown as an IOException carrying the code, so callers see one
            // exception type for transport and HTTP failures.
            throw IOException("getHabitDefinitions failed: HTTP ${response.code()}")
        }
        val body = response.body() ?: run {
            logger.warn(TAG, "getHabitDefinitions: HTTP ${response.code()} with no body")
            throw IOException("getHabitDefinitions returned HTTP ${response.code()} with no body")
        }
        val definitions = body.toDomain()
        // Only a fully decoded list is stored, and it is served for every later call until an edit
        // or add changes it.
        habitDefsMutex.withLock { cachedHabitDefinitions = definitions }
        return definitions
    }



    // The payload always names the habit. freq appears only when given, and the other fields
    // follow the putFieldEdit rules, where Clear sends null.
    override suspend fun editHabitDefinition(name: String, changes: HabitDefChanges) {
        logger.debug(TAG, "editHabitDefinition('$name') $changes")
        val today = taskDate().toString()
        val payload = buildJsonObject {
            put("name", name)
            changes.freq?.let { put("freq", it) }
            putFieldEdit("durationHint", changes.durationHint) { JsonPrimitive(it) }
            putFieldEdit("load", changes.load) { JsonPrimitive(it) }
            putFieldEdit("affinity", changes.affinity) { JsonPrimitive(it) }
        }.toString()
        queueOp(today, OperationType.EDIT_HABIT_DEF, payload)
        // The in-memory list is patched only when it was already fetched; a null list stays null.
        habitDefsMutex.withLock {
            cachedHabitDefinitions = cachedHabitDefinitions?.map { def ->
                if (def.name == name) def.applyChanges(changes) else def
            }
        }
    }

    override suspend fun addHabitDefinition(
        name: String,
        freq: String,
        durationHint: Int?,
        load: String?,
        affinity: String?,
    ) {
        logger.debug(
            TAG,
            "addHabitDefinition('$name', freq='$freq')",
        )
        val today = taskDate().toString()
        val payload = buildJsonObject {
            put("name", name)
            put("freq", freq)
            durationHint?.let { put("durationHint", it) }
            load?.let { put("load", it) }
            affinity?.let { put("affinity", it) }
        }.toString()
        queueOp(today, OperationType.ADD_HABIT_DEF, payload)

        // An unparsable freq gives a target of 0, and retired is taken from the freq string.
        val newDef = HabitDefinition(
            name = name,
            freq = freq,
            target = parseWrittenFreqTarget(freq) ?: 0,
            durationHint = durationHint,
            load = load,
            affinity = affinity,
            retired = isRetiredFreq(freq),
        )
        habitDefsMutex.withLock {
            // When nothing was fetched yet, the cache becomes a list holding only this definition,
            // and getHabitDefinitions then returns that list without a GET.
            cachedHabitDefinitions = (cachedHabitDefinitions.orEmpty()) + newDef
        }
    }

    // target is recomputed only when a new freq is given; if that freq does not parse, the old
    // target stays. retired is always recomputed from the resulting freq.
    private fun HabitDefinition.applyChanges(c: HabitDefChanges): HabitDefinition {
        val freqStr = c.freq ?: this.freq
        return copy(
            freq = freqStr,
            target = if (c.freq != null) parseWrittenFreqTarget(c.freq) ?: target else target,
            durationHint = when (val e = c.durationHint) {
                is FieldEdit.Unset -> durationHint
                is FieldEdit.Clear -> null
                is FieldEdit.Value -> e.value
            },
            load = when (val e = c.load) {
                is FieldEdit.Unset -> load
                is FieldEdit.Clear -> null
                is FieldEdit.Value -> e.value
            },
            affinity = when (val e = c.affinity) {
                is FieldEdit.Unset -> affinity
                is FieldEdit.Clear -> null
                is FieldEdit.Value -> e.value
            },
            retired = isRetiredFreq(freqStr),
        )
    }

    // Unset leaves the key out, Clear writes an explicit null.
    private fun <T> JsonObjectBuilder.putFieldEdit(
        key: String,
        edit: FieldEdit<T>,
        toElement: (T) -> JsonElement,
    ) {
        // Example: a Clear on load writes "load":null, a Value of 20 on durationHint writes
        // "durationHint":20, and Unset writes nothing.
        when (edit) {
            is FieldEdit.Unset -> Unit
            is FieldEdit.Clear -> put(key, JsonNull)
            is FieldEdit.Value -> put(key, toElement(edit.value))
        }
    }

    // Queues EDIT_INTENTION and sets the cached intention to the same text.
    override suspend fun editIntention(date: LocalDate, text: String) {
        val dateStr = date.toString()
        val payload = buildJsonObject { put("text", text) }.toString()
        queueOp(dateStr, OperationType.EDIT_INTENTION, payload)
        mutateCacheLogged("editIntention", date) { it.copy(intention = text) }
    }

    override suspend fun switchMode(date: LocalDate, mode: DayMode) {
        val dateStr = date.toString()
        val payload = buildJsonObject { put("mode", mode.wireValue) }.toString()
        queueOp(dateStr, OperationType.SWITCH_MODE, payload)
        // The cache stores the mode's wire value, the same string sent in the payload.
        mutateCacheLogged("switchMode(${mode.wireValue})", date) { it.copy(dayMode = mode.wireValue) }
    }


    // The full request is encoded to a JSON string and nested under "request" as a string value.
    override suspend fun submitRitual(date: LocalDate, submission: RitualSubmission) {
        val dateStr = date.toString()
        val requestJson = wireJson.encodeToString(DailyCompleteRequest.serializer(), submission.toDto())
        queueOp(
            dateStr,
            OperationType.SUBMIT_RITUAL,
            buildJsonObject { put("request", requestJson) }.toString(),
        )
        // A null field in the submission keeps the cached value, but selectedHabits is replaced as
        // a whole list. Kagami values are wrapped as JSON primitives to match the response DTO.
        mutateCacheLogged("submitRitual", date) { prep ->
            prep.copy(
                kagami = submission.kagami?.let {
                    KagamiCheckinResponseDto(
                        JsonPrimitive(it.sleepQuality),
                        JsonPrimitive(it.sleepHours),
                        JsonPrimitive(it.pain),
                        JsonPrimitive(it.energy),
                    )
                } ?: prep.kagami,
                dayMode = submission.dayMode?.wireValue ?: prep.dayMode,
                intention = submission.intention ?: prep.intention,
                selectedHabits = submission.selectedHabits,
            )
        }
    }

    // Blank wins and friction entries are dropped and the theme is trimmed before the check. For
    // example, wins ["", " "], no friction and theme "  " throw IllegalArgumentException, and
    // nothing is queued.
    override suspend fun submitWeekly(wins: List<String>, friction: List<String>, theme: String) {
        val keptWins = wins.filter { it.isNotBlank() }
        val keptFriction = friction.filter { it.isNotBlank() }
        val keptTheme = theme.trim()
        require(keptWins.isNotEmpty() || keptFriction.isNotEmpty() || keptTheme.isNotEmpty()) {
            "submitWeekly needs at least one of wins, friction or theme — an all-blank week is rejected by the server"
        }
        val date = taskDate()
        logger.debug(TAG, "submitWeekly(${keptWins.size} wins, ${keptFriction.size} friction) for $date")
        // Queued only; the cached prep is not patched.
        queueOp(
            date.toString(),
            OperationType.SUBMIT_WEEKLY,
            buildJsonObject {
                putJsonArray("wins") { keptWins.forEach { add(it) } }
                putJsonArray("friction") { keptFriction.forEach { add(it) } }
                put("theme", keptTheme)
            }.toString(),
        )
    }

    override suspend fun resetRitual(date: LocalDate) {
        // RESET_RITUAL carries an empty JSON object; the date alone identifies the ritual to
        // reset.
        queueOp(date.toString(), OperationType.RESET_RITUAL, "{}")
        // ResetRitualProjector(this) is passed as the transform for the cache patch.
        mutateCacheLogged("resetRitual", date, ResetRitualProjector(this))
    }

    /** Void a cached ritual the way the op will: drop the confirmed check-in. */
    internal fun projectReset(prep: DailyPrepResponse): DailyPrepResponse {
        // Clears the check-in and every habit mark; only appointment waypoints survive.
        return prep.copy(
            habits = prep.habits.map { it.copy(ticked = false) },
            kagami = null,
            dayMode = null,
            waypoints = prep.waypoints.filter { it.blockType == "appointment" },
            intention = null,
            selectedHabits = null,
        )
    }

    // Bypasses the core. It fetches on Dispatchers.IO and on success writes the encoded document
    // with the current wall-clock time as fetchedAt. Any failure throws IllegalStateException
    // carrying the friendly message.
    override suspend fun refresh(date: LocalDate) {
        when (val outcome = withContext(Dispatchers.IO) { fetcher.fetch(date) }) {
            is ReadOutcome.Success ->
                cacheDao.upsert(
                    DailyRitualCacheEntity(
                        date = date.toString(),
                        json = DailyPrepCodec.encode(outcome.value),
                        fetchedAt = System.currentTimeMillis(),
                    ),
                )
            ReadOutcome.EmptyBody,
            is ReadOutcome.Malformed,
            is ReadOutcome.HttpStatus,
            is ReadOutcome.Transport -> {
                val message = friendlyMessage(outcome)
                logger.error(TAG, "refresh($date) failed: $message")
                // error() throws, so callers must catch it to show the message; the cache is left
                // untouched on failure.
                error(message)
            }
        }
    }


    // Only rows whose operation name resolves to a known OperationType go back to PENDING; the
    // others stay FAILED. Retry counts are not reset here, unlike retryFailedOperation.
    override suspend fun retryFailed() {
        val failed = pendingDao.getFailed()
        val (resolvable, unresolvable) = failed.partition { op ->
            try {
                OperationType.fromStorageValue(op.operation)
                true
            } catch (_: IllegalArgumentException) {
                logger.debug(
                    TAG,
                    "retryFailed: skipping ${op.id}, operation '${op.operation}' unresolvable in this build",
                )
                false
            }
        }
        for (op in resolvable) {
            pendingDao.updateStatusWithError(id = op.id, status = OperationStatus.PENDING, error = null)
        }
        logger.info(
            TAG,
            "retryFailed: ${resolvable.size} of ${failed.size} failed ops back to PENDING, " +
                "${unresolvable.size} skipped as unresolvable in this build",
        )
        // scheduleSyncNow runs even when no row was reset.
        syncScheduler.scheduleSyncNow()
    }

    // Each failed row is mapped through toFailedOperation, so unresolvable rows still appear with
    // a generic label.
    override fun observeFailedOperations(): Flow<List<FailedOperation>> =
        pendingDao.observeFailed().map { entities -> entities.map { it.toFailedOperation() } }

    // Resets status and retry count for one row by id and asks for an immediate sync; it does not
    // check whether the operation resolves.
    override suspend fun retryFailedOperation(opId: String) {
        logger.info(TAG, "retryFailedOperation($opId): back to PENDING, scheduling a drain")
        pendingDao.updateStatusWithError(id = opId, status = OperationStatus.PENDING, error = null)
        pendingDao.resetRetries(opId)
        syncScheduler.scheduleSyncNow()
    }

    override suspend fun dismissFailedOperation(opId: String) {
        logger.info(TAG, "dismissFailedOperation($opId): user dropped the queued change")
        // Deleting the row drops the change; any optimistic cache patch it made is not reverted
        // here.
        pendingDao.delete(opId)
    }

    // resolvable is true only when the stored operation name maps to an OperationType. A missing
    // lastError falls back to FailedOperation.UNEXPLAINED_MESSAGE.
    private fun PendingOperationEntity.toFailedOperation(): FailedOperation {
        val resolved: OperationType? = try {
            OperationType.fromStorageValue(operation)
        } catch (e: IllegalArgumentException) {
            logger.debug(
                TAG,
                "Failed row $id: operation '$operation' unresolvable in this build — Retry hidden",
            )
            null
        }
        val describedAction = resolved?.let { describeOperation(it, payload, date) }
            ?: describeUnresolvedOperation(date)
        return FailedOperation(
            opId = id,
            opType = operation,
            date = date,
            label = describedAction,
            message = lastError ?: FailedOperation.UNEXPLAINED_MESSAGE,
            createdAt = createdAt,
            resolvable = resolved != null,
            retries = retries,
        )
    }

    // Precedence is failed, then stalled, then pending, then synced. For example, 2 failed rows
    // and a stalled head give Failed(2). A stalled head needs to be IN_FLIGHT with retries above
    // 0.
    override fun observeSyncStatus(): Flow<SyncStatus> {
        // Pairs the in-flight queue head with the count reported alongside it in the stalled banner.
        val headBlocked = pendingDao.observeHeadOperation().flatMapLatest { head ->
            if (head != null && head.status == OperationStatus.IN_FLIGHT) {
                // flatMapLatest drops the previous blocked-count flow whenever the head row
                // changes, and distinctUntilChanged skips repeated equal pairs.
                SyncStatusMapFlow(pendingDao.observeBlockedBehind(head.createdAt, head.id), head)
            } else {
                flowOf(null)
            }
        }.distinctUntilChanged()
        return combine(
            pendingDao.observePendingCount(),
            pendingDao.observeFailedCount(),
            headBlocked,
        ) { pending, failed, headAndBlocked ->
            val head = headAndBlocked?.first
            when {
                failed > 0 -> SyncStatus.Failed(failed)
                head != null && head.status == OperationStatus.IN_FLIGHT && head.retries > 0 -> {
                    // retries > 0 means the in-flight head has already failed before, so it is
                    // reported as stalled rather than pending.
                    val resolved = try {
                        OperationType.fromStorageValue(head.operation)
                    } catch (_: IllegalArgumentException) {
                        logger.debug(
                            TAG,
                            "Stalled head ${head.id}: operation '${head.operation}' unresolvable in this build",
                        )
                        null
                    }
                    val describedAction = resolved?.let { describeOperation(it, head.payload, head.date) }
                        ?: describeUnresolvedOperation(head.date)
                    // head comes from headAndBlocked, so when head is non-null the pair is
                    // non-null too, and second holds the count of ops blocked behind it.
                    SyncStatus.Stalled(
                        label = describedAction,
                        blockedCount = headAndBlocked!!.second,
                        retries = head.retries,
                        opId = head.id,
                    )
                }
                pending > 0 -> SyncStatus.Pending(pending)
                else -> SyncStatus.Synced
            }
        }
    }

    // Exposes the injected flow unchanged.
    override fun observeSyncFailures(): Flow<SyncFailure> = syncFailures

    // Closes the core first, then cancels the repository's own job, which also stops purge
    // launches in the internally built scope.
    override fun close() {
        core.close()
        supervisorJob.cancel()
    }

    /**
     * Optimistic cache update under the daily key — [label] logged on failure. A
     * CancellationException is rethrown (structured concurrency), never eaten by the catch.
     */
    private suspend fun mutateCacheLogged(
        label: String,
        date: LocalDate,
        transform: (DailyPrepResponse) -> DailyPrepResponse,
    ) {
        // Any non-cancellation failure is logged and swallowed. The queued op stays, so the server
        // still receives the change even when the screen does not show it.
        try {
            core.mutateDocument(date, transform)
        } catch (e: CancellationException) {
            throw e // never eat cancellation
        } catch (e: Exception) {
            logger.error(TAG, "Optimistic cache update failed for $label", e)
        }
    }


    // Called only while cacheMutex is held. It reads and writes the DAO directly, bypassing
    // core.mutateDocument. A missing row returns true without writing. A missing habit reads as
    // unticked, so its target is true. For example, a cached ticked=true gives target false.
    private suspend fun resolveTickTargetAndWriteLocked(date: String, blockId: String): Boolean {
        val existing = cacheDao.get(date)
            ?: run {
                logger.debug(TAG, "tick($date): no cached entity — target defaults to true, write skipped")
                return true
            }
        val response: DailyPrepResponse = try {
            wireJson.decodeFromString(DailyPrepResponse.serializer(), existing.json)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(TAG, "tick($date, $blockId): undecodable cache, assuming false: ${e.message}")
            // An undecodable row also yields target true, and no cache write is attempted.
            return true
        }
        val current: Boolean = response.habits.firstOrNull { it.blockId == blockId }?.ticked ?: false
        val target: Boolean = !current
        try {
            val updatedResponse = response.copy(
                habits = response.habits.map { h ->
                    if (h.blockId == blockId) h.copy(ticked = target) else h
                },
            )
            cacheDao.upsert(
                existing.copy(
                    json = wireJson.encodeToString(DailyPrepResponse.serializer(), updatedResponse),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            // A failed write is logged, and the computed target is still returned and queued.
            logger.error(TAG, "Optimistic tick write failed for $blockId on $date", t)
        }
        return target
    }

    // Looks up the habit's name by block id; a null result makes every caller return the prep
    // unchanged.
    private fun habitNameFor(response: DailyPrepResponse, blockId: String): String? {
        val name: String? = response.habits.firstOrNull { it.blockId == blockId }?.name
        if (name == null) {
            logger.warn(TAG, "habitNameFor: no cached habit for id $blockId — optimistic step skipped")
        }
        return name
    }

    /** Parse `"HH:mm"` into minutes-since-midnight, or null when the string is malformed or
     *  out of range. Does NOT normalise — offset strings such as `"HH:mm+N"` fail integer-parse here.
     */
    private fun parseHhmm(s: String): Int? {
        // Examples: "07:30" gives 450 and "7:5" gives 425, since each part only has to parse as an
        // integer in range. "24:00" and "07:30+1" give null.
        val parts = s.split(":")
        if (parts.size != 2) {
            return null
        }
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    // Builds the optimistic block waypoint for a habit on a structured day and inserts it in time
    // order. The label is the text if given, otherwise the habit name. It returns the original
    // list when the day is not structured, when a block with that label exists, when the habit is
    // missing or when a start cannot be parsed.
    private fun insertHabitWaypoint(
        response: DailyPrepResponse,
        habitName: String,
        text: String?,
        completedAtMinutes: Int? = null,
        blockId: String? = null,
    ): List<WaypointDto> {
        if (response.dayMode != "structured") {
            return response.waypoints
        }

        val displayLabel = text ?: habitName
        // This label check keeps repeated commits from adding a second block for the same habit.
        if (response.waypoints.any { wp -> wp.type == "block" && wp.label == displayLabel }) {
            return response.waypoints
        }

        val habit: HabitInfoDto? = response.habits.firstOrNull { it.name == habitName }
        if (habit == null) {
            logger.warn(TAG, "Habit '$habitName' not in cache — skipping optimistic waypoint insert")
            return response.waypoints
        }

        // The anchor is read from the label. Its normalised time places the waypoint unless a
        // retcon minute is given, which takes precedence.
        val anchorStr: String? = extractAtTime(displayLabel)
        val norm = anchorStr?.let { normaliseStartAtWithOffset(it) }

        val effectiveAnchorStr: String? = completedAtMinutes?.let { minutes ->
            String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)
        } ?: norm?.time

        // Defaults: 30 minutes when the habit has no duration hint, "medium" load, and a 09:00
        // start when neither a retcon minute nor an anchor applies. A retcon waypoint always has
        // offset 0 and retcon=true.
        val newWaypoint = WaypointDto(
            label = displayLabel,
            start = completedAtMinutes?.let { minutes ->
                String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)
            } ?: norm?.time ?: "09:00",
            durationMin = habit.durationHint ?: 30,
            dayOffset = if (completedAtMinutes == null) (norm?.dayOffset ?: 0) else 0,
            type = "block",
            load = habit.load ?: "medium",
            retcon = if (completedAtMinutes != null) true else null,
            anchor = anchorStr,
            blockId = blockId ?: newBlockId().value,
        )

        // Inserted before the first waypoint whose start parses and is later, capped to just after
        // the last non-end waypoint. For example, [08:00 start, 10:00 block, 22:00 end] puts 09:30
        // at index 1. 23:00 finds nothing later and is capped at index 2, before the end.
        return if (effectiveAnchorStr != null) {
            val newMinutes = parseHhmm(effectiveAnchorStr)
                ?: run {
                    logger.warn(TAG, "Malformed waypoint start: '$effectiveAnchorStr' — skipping optimistic insert")
                    return response.waypoints
                }
            val insertIdx = response.waypoints.indexOfFirst { wp ->
                val wpStart = parseHhmm(wp.start)
                wpStart != null && newMinutes < wpStart
            }.let { if (it == -1) response.waypoints.size else it }.coerceAtMost(
                maximumValue = response.waypoints.indexOfLast { it.type != "end" }.let {
                    if (it == -1) response.waypoints.size else it + 1
                },
            )
            response.waypoints.toMutableList().also { it.add(index = insertIdx, element = newWaypoint) }
        } else {
            // No anchor: append after the last non-"end" waypoint, starting when that one ends.
            val insertIdx = response.waypoints.indexOfLast { it.type != "end" }
                .let { if (it == -1) 0 else it + 1 }
            val endTime = response.waypoints.lastOrNull { it.type != "end" }
                ?.let { lastReal ->
                    val start = parseHhmm(lastReal.start)
                        ?: run {
                            logger.warn(TAG, "Malformed waypoint start: '${lastReal.start}' — skipping optimistic insert")
                            return response.waypoints
                        }
                    val total = start + (lastReal.durationMin ?: 0)
                    val h = total / 60
                    val m = total % 60
                    String.format(Locale.ROOT, "%02d:%02d", h, m)
                } ?: newWaypoint.start

            response.waypoints.toMutableList().also {
                it.add(index = insertIdx, element = newWaypoint.copy(start = endTime))
            }
        }
    }

    // Only "block" waypoints are removed, and every match goes, not just the first.
    private fun removeHabitWaypoint(waypoints: List<WaypointDto>, habitName: String): List<WaypointDto> {
        // A block matches by its exact label or by its label with the "@time" anchor stripped.
        val after = waypoints.filterNot { wp ->
            wp.type == "block" && (wp.label == habitName || stripAtTime(wp.label) == habitName)
        }
        if (after.size == waypoints.size) {
            logger.warn(TAG, "removeHabitWaypoint: no waypoint matching '$habitName' — optimistic remove no-op")
        }
        return after
    }

    companion object {
        /**
         * Log tag used by every log call in this class.
         */
        private const val TAG: String = "RoomSyncDailyRitualRepository"
        /**
         * Used only by sweepTasks, to map this status to Busy.
         */
        private const val HTTP_SERVICE_UNAVAILABLE = 503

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
         * Locale.ENGLISH fixes the AM/PM text, and formatRetconTime lowercases the result, so
         * 09:05 becomes "9:05am".
         */
        private val RETCON_TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("h:mma", Locale.ENGLISH)

        private fun LocalTime.formatRetconTime(): String =
            format(RETCON_TIME_FORMAT).lowercase(Locale.ROOT)
    }
}
