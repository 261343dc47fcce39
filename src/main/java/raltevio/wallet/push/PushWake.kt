package raltevio.wallet.push

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import raltevio.wallet.rotation.RotationWorker

/**
 * Turns a delivered push into a verification pass.
 *
 * This is the whole of what a push may make the wallet do: run the ordinary
 * rotation pass. A push whose payload this client cannot read still wakes it.
 *
 * Waking is throttled through the store rather than deduplicated by id.
 */
object PushWake {
    const val WORK_NAME = "push-wake"

    /**
     * At most once a minute, however many are delivered.
     */
    const val MIN_INTERVAL_MILLIS = 60_000L

    fun ring(context: Context, store: PushEndpointStore, now: Long): Boolean {
        // claimWake decides whether a minute has passed since the last accepted wake. Within the
        // interval the push is dropped here and no work is enqueued.
        if (!store.claimWake(now, MIN_INTERVAL_MILLIS)) return false

        val request =
            OneTimeWorkRequest.Builder(RotationWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Expedited work applies only on S and later. When the expedited quota is
                        // spent, the pass still runs as ordinary work.
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()

        // KEEP leaves a pending or running pass in place and discards this request, yet ring still
        // returns true.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        return true
    }
}
