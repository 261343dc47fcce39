/*
 * restart runs in the old process and passes its pid in an intent extra; onCreate kills that pid
 * unless it is its own.
 */
package raltevio.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Restarts the whole app: kills the predecessor process by its delivered pid,
 * starts [MainActivity] in a fresh task and exits this process.
 */
class NetworkRestartActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An absent extra yields -1, which the positive check below ignores.
        val pid = intent.getIntExtra(EXTRA_PID, -1)
        if (pid > 0 && pid != android.os.Process.myPid()) android.os.Process.killProcess(pid)

        // CLEAR_TASK with NEW_TASK removes any existing task, so MainActivity starts fresh.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK,
        ))
        finish()
        Runtime.getRuntime().exit(0)
    }

    companion object {
        private const val EXTRA_PID = "raltevio.wallet.restart.pid"

        fun restart(activity: Activity) {
            activity.startActivity(
                Intent(activity, NetworkRestartActivity::class.java)
                    .putExtra(EXTRA_PID, android.os.Process.myPid())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            // Finishes every activity of this task affinity, then ends the process.
            activity.finishAffinity()
            Runtime.getRuntime().exit(0)
        }
    }
}
