package me.raltatia.dojo2core.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * Builds and enqueues the retry run of one outbox drainer: a unique, `CONNECTED`-constrained
 * [OneTimeWorkRequest] with exponential backoff.
 *
 * Unaware of which artifact the worker drains: the caller passes its own concrete
 * `ListenableWorker` class.
 *
 * @param workerClass the concrete [ListenableWorker] class of the retry drainer.
 * @param uniqueWorkName WorkManager's unique-work key for that worker type. Distinct names keep
 *        independent producers' retry chains from replacing each other.
 */
class OutboxScheduler(
    private val workerClass: KClass<out ListenableWorker>,
    private val uniqueWorkName: String,
) {

    /** `CONNECTED`: only run once there is an uplink to drain over — no pointless attempts. */
    internal fun buildConstraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** The retry request — connected, with [INITIAL_BACKOFF_SECONDS] exponential backoff. */
    internal fun buildDrainRequest(): OneTimeWorkRequest =
        OneTimeWorkRequest.Builder(workerClass.java)
            .setConstraints(buildConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, INITIAL_BACKOFF_SECONDS, TimeUnit.SECONDS)
            .build()

    /**
     * Enqueues the drainer — [ExistingWorkPolicy.KEEP] collapses to at most one pending run, so
     * repeated calls don't stack up.
     */
    fun enqueue(context: Context) {
        // With KEEP, a call made while a run is pending is dropped rather than queued behind it.
        // A running drain may have listed the entries before the caller's, so a call made while
        // one runs appends one more run behind it.
        val workManager = WorkManager.getInstance(context)
        val states = workManager.getWorkInfosForUniqueWork(uniqueWorkName).get().map { it.state }
        val behindRunning = WorkInfo.State.RUNNING in states && WorkInfo.State.BLOCKED !in states
        workManager.enqueueUniqueWork(
            uniqueWorkName,
            if (behindRunning) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            buildDrainRequest(),
        )
    }

    companion object {
        /**
         * With EXPONENTIAL backoff WorkManager doubles this delay on each retry: 30 s, 60 s, 120
         * s, and so on, up to WorkManager's maximum.
         */
        private const val INITIAL_BACKOFF_SECONDS = 30L
    }
}
