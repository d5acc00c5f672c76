package me.raltatia.dojo2daily.data.sync

import kotlinx.serialization.SerializationException
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.SyncDisposition
import me.raltatia.dojo2daily.data.local.DailyRitualDao
import me.raltatia.dojo2daily.data.local.cachePrep
import me.raltatia.dojo2daily.data.remote.dto.DailyPrepResponse
import me.raltatia.dojo2daily.data.remote.dto.WaypointsRebuildResponse
import me.raltatia.dojo2daily.data.remote.dto.wireJson
import me.raltatia.dojo2daily.domain.model.OperationType

private const val TAG: String = "QueuedOperationExecutor"

/**
 * Queue-facing executor for Daily.
 *
 * Composes the [SyncOutcome]-shaped [delegate] with a local side effect:
 * when a successful outcome carries a [WaypointsRebuildResponse], the
 * rebuild's `burn_rate` and per-waypoint `actual_min` are merged into the
 * locally-cached ritual for the payload's date via [applyRebuild].
 */
class QueuedOperationExecutor(
    private val delegate: OperationExecutor,
    private val cacheDao: DailyRitualDao,
    private val logger: DojoLogger = DojoLogger.default,
) : me.raltatia.dojo2core.kernel.sync.OperationExecutor<OperationType, QueuedOperationPayload, Unit> {

    override suspend fun execute(
        operation: OperationType,
        payload: QueuedOperationPayload,
    ): SyncDisposition<OperationType, Unit> {
        val outcome = delegate.execute(operation, payload.json, payload.date)
        if (outcome is SyncOutcome.Success) {
            // The merge runs only for a Success that carries a rebuild, and it must happen here,
            // because toDisposition drops the rebuild payload.
            outcome.rebuild?.let { rebuild ->
                applyRebuild(payload.date, rebuild)
            }
        }
        // If reading or writing the cache throws anything other than SerializationException, no
        // disposition is returned.
        return outcome.toDisposition()
    }

    /**
     * Mutate the local cache for [date] by overlaying the
     * [rebuild]'s `burn_rate` + per-waypoint `actual_min` onto the
     * locally-cached [DailyPrepResponse]. The cache row carries a
     * serialised prep, which is decoded with the wire JSON config.
     * **Skip on corrupted cache.** A [SerializationException] on the
     * cached row is logged and the merge is skipped; the cache is left
     * as it was.
     */
    private suspend fun applyRebuild(date: String, rebuild: WaypointsRebuildResponse) {
        // With no cached row for this date there is nothing to overlay, and no row is created from
        // the rebuild alone.
        val row = cacheDao.get(date) ?: return
        val prep = try {
            wireJson.decodeFromString(DailyPrepResponse.serializer(), row.json)
        } catch (e: SerializationException) {
            logger.warn(
                TAG,
                "applyRebuild: cached prep for $date unreadable — skipping merge " +
                    "(${e.message})",
            )
            // A skipped merge does not change the result: execute still returns Success for this
            // operation.
            return
        }
        // Build a {blockId → actualMin} lookup from the rebuild's
        // waypoints, keeping only entries that carry both a blockId
        // and an actualMin.
        val actualByBlockId: Map<String, Int> = rebuild.waypoints
            .filter { it.blockId != null && it.actualMin != null }
            .associate { it.blockId!! to it.actualMin!! }
        // Walk the prep's waypoints; if any waypoint's blockId has an
        // actual_min from the rebuild, overlay; otherwise pass through
        // unchanged. burn_rate is always taken from the rebuild.
        val mergedWaypoints = prep.waypoints.map { wp ->
            val overlay = wp.blockId?.let { actualByBlockId[it] }
            when {
                // A null overlay means the waypoint has no blockId or the rebuild has no entry for
                // it, so it keeps its cached actualMin. If the rebuild repeats a blockId,
                // associate keeps the last entry.
                overlay == null -> wp
                wp.actualMin == overlay -> wp // already in sync
                else -> wp.copy(actualMin = overlay)
            }
        }
        // burnRate is replaced even when no waypoint matched, so a rebuild with no usable
        // waypoints still updates it.
        val updatedPrep = prep.copy(waypoints = mergedWaypoints, burnRate = rebuild.burnRate)
        cachePrep(
            dao = cacheDao,
            date = date,
            body = updatedPrep,
            fetchedAt = row.fetchedAt, // keep the original fetchedAt
        )
        logger.debug(
            TAG,
            "applyRebuild: merged burn_rate=${rebuild.burnRate} into $date",
        )
    }
}

/**
 * Maps Daily's [SyncOutcome] to the kernel's [SyncDisposition]. The
 * rebuild payload of a success is applied before this mapping runs and
 * is not carried over.
 */
private fun SyncOutcome.toDisposition(): SyncDisposition<OperationType, Unit> = when (this) {
    is SyncOutcome.Success -> SyncDisposition.Success(Unit)
    SyncOutcome.IdempotentSuccess -> SyncDisposition.IdempotentSuccess
    SyncOutcome.Retryable -> SyncDisposition.Retryable
    is SyncOutcome.PermanentFailure -> SyncDisposition.PermanentFailure(
        operation = operation,
        httpCode = httpCode,
        userMessage = userMessage,
        surfaceToUser = surfaceToUser,
    )
}
