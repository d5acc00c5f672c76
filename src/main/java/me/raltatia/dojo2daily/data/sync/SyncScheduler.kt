package me.raltatia.dojo2daily.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Enqueues the unique [WORK_NAME] sync work with a connected-network
 * constraint and exponential backoff (30 s initial delay).
 */
open class SyncScheduler(private val context: Context) {

    /** Enqueue only if nothing else is pending. */
    open fun scheduleSync() {
        // KEEP drops this request when a WORK_NAME request is already enqueued or running, so
        // repeated calls coalesce into one sync.
        enqueue(ExistingWorkPolicy.KEEP)
    }

    /**
     * Enqueue with REPLACE so any still-enqueued request is swapped for a
     * fresh one.
     */
    open fun scheduleSyncNow() {
        // REPLACE also cancels a sync that is already running, then enqueues the new request.
        enqueue(ExistingWorkPolicy.REPLACE)
    }

    private fun enqueue(policy: ExistingWorkPolicy) {
        // Both entry points share WORK_NAME, so at most one sync request is pending. A retried run
        // waits 30 s, then 60 s, then 120 s and so on, up to WorkManager's maximum backoff.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            policy,
            OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30L,
                    TimeUnit.SECONDS,
                )
                .build(),
        )
    }

    companion object {
        const val WORK_NAME = "dojo_sync"
    }
}
