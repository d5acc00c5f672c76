package me.raltatia.dojo2daily.data.repository

import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.ReadOutcome
import me.raltatia.dojo2daily.data.local.DailyRitualCacheEntity
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.remote.dto.DailyCompleteRequest
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.KagamiCheckinResponseDto
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.data.remote.mapper.toDto
import me.raltatia.dojo2daily.domain.model.OperationType
import me.raltatia.dojo2daily.domain.model.RitualSubmission
import me.raltatia.dojo2daily.domain.repository.DailyRitualRepository

class RoomSyncDailyRitualRepository(
    private val cacheDao: DailyRitualDao,
    private val logger: DojoLogger,
    private val scope: CoroutineScope,
) : DailyRitualRepository {
    private val fetcher = DailyPrepFetcher()

    override suspend fun submitRitual(date: LocalDate, submission: RitualSubmission) {
        val dateStr = date.toString()
        // The request is encoded to a JSON string and stored under "request" as a string value,
        // not as a nested object.
        val requestJson = wireJson.encodeToString(DailyCompleteRequest.serializer(), submission.toDto())
        queueOp(
            dateStr,
            OperationType.SUBMIT_RITUAL,
            buildJsonObject { put("request", requestJson) }.toString(),
        )
        // If queueing throws, the cache is never patched. Null submission fields keep the cached
        // value, but selectedHabits is always replaced, even with null.
        mutateCacheLogged("submitRitual", date) { prep ->
            prep.copy(
                kagami = submission.kagami?.let {
                    KagamiCheckinResponseDto(
                        it.sleepQuality,
                        it.sleepHours,
                        it.pain,
                        it.energy,
                    )
                } ?: prep.kagami,
                dayMode = submission.dayMode?.wireValue ?: prep.dayMode,
                intention = submission.intention ?: prep.intention,
                selectedHabits = submission.selectedHabits,
            )
        }
    }

    override suspend fun submitWeekly(wins: List<String>, friction: List<String>, theme: String) {
        // Entries are only filtered, not trimmed, so " win " is sent with its spaces.
        val keptWins = wins.filter { it.isNotBlank() }
        val keptFriction = friction.filter { it.isNotBlank() }
        val keptTheme = theme.trim()
        // Blank entries are dropped and the theme trimmed before this check, so wins ["", " "]
        // with theme "  " counts as empty and throws IllegalArgumentException.
        require(keptWins.isNotEmpty() || keptFriction.isNotEmpty() || keptTheme.isNotEmpty()) {
            "submitWeekly needs at least one of wins, friction or theme — an all-blank week is rejected by the server"
        }
        // The op is keyed by taskDate(), not by a date passed in by the caller.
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
        queueOp(date.toString(), OperationType.RESET_RITUAL, "{}")
        // As in submitRitual, the op is queued before the reset is projected onto the cache.
        mutateCacheLogged("resetRitual", date, ::projectReset)
    }

    /** Void a cached ritual the way the op will: drop the confirmed check-in. */
    private fun projectReset(prep: DailyPrepResponse): DailyPrepResponse {
        // Clears the check-in and every habit mark; only appointment waypoints survive.
        return prep.copy(
            habits = prep.habits.map { it.copy(checked = false) },
            kagami = null,
            dayMode = null,
            waypoints = prep.waypoints.filter { it.blockType == "appointment" },
            snapshotToday = null,
            intention = null,
            selectedHabits = null,
            completedHabitIds = emptyList(),
            ritualCompleted = false,
        )
    }

    override suspend fun refresh(date: LocalDate) {
        // Only the fetch runs on Dispatchers.IO; the upsert below runs in the caller's context.
        when (val outcome = withContext(Dispatchers.IO) { fetcher.fetch(date) }) {
            is ReadOutcome.Success ->
                cacheDao.upsert(
                    DailyRitualCacheEntity(
                        dateId = date.toString(),
                        payload = DailyPrepCodec.encode(outcome.value),
                        cachedAt = System.currentTimeMillis(),
                    ),
                )
            // Every non-success outcome is logged and rethrown as IllegalStateException via
            // error(), and the cached entry is left unchanged.
            ReadOutcome.EmptyBody,
            is ReadOutcome.Malformed,
            is ReadOutcome.HttpStatus,
            is ReadOutcome.Transport -> {
                val message = outcome.friendlyMessage()
                logger.error(TAG, "refresh($date) failed: $message")
                error(message)
            }
        }
    }

    companion object {
        private const val TAG = "RoomSyncDailyRitualRepository"

        internal fun nextTimestamp(): Long = fifoClock.nextTimestamp()

        /** Formats a retcon wall-clock time, lowercased. */
        private fun formatRetconTime(time: LocalTime): String =
            time.format(RETCON_TIME_FORMAT).lowercase()
    }
}
