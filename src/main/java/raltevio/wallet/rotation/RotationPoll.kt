package raltevio.wallet.rotation

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Keeps notice of a guardian rotation while the wallet is closed, by running [RotationWorker]
 * periodically.
 */
object RotationPoll {
    fun schedule(context: Context) {
        // Runs hourly, well above WorkManager's fifteen-minute floor for periodic work.
        val work = PeriodicWorkRequestBuilder<RotationWorker>(INTERVAL_HOURS, TimeUnit.HOURS)
            // Runs only while connected, so the worker is not started without a network.
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP: scheduling again leaves the existing periodic work in place.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work)
    }

    /**
     * KEEP matches on this name, so work enqueued under any other name would be a separate job.
     */
    private const val WORK_NAME = "rotation-poll"

    private const val INTERVAL_HOURS = 1L
}
