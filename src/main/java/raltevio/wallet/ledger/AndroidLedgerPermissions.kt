package raltevio.wallet.ledger

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Asks for the runtime permissions Bluetooth scanning needs.
 *
 * [granted] asks the OS every time, and [request] remembers only the one callback that the answer
 * is given to.
 */
class AndroidLedgerPermissions(
    private val activity: FragmentActivity,
    private val launcher: ActivityResultLauncher<Array<String>>,
) : LedgerPermissions {

    /**
     * Only one callback is held. A second request before the first is answered replaces it, and
     * the first never hears back.
     */
    private var pending: ((Boolean) -> Unit)? = null

    override fun granted(): Boolean =
        LedgerAvailability.runtimePermissions().all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

    override fun request(onResult: (Boolean) -> Unit) {
        pending = onResult
        launcher.launch(LedgerAvailability.runtimePermissions().toTypedArray())
    }

    /**
     * Called once the permission dialog has been answered. The answer is read from the OS's
     * permission state through [granted].
     */
    fun onResult() {
        // With no request waiting, a stray or repeated result is dropped.
        val answer = pending ?: return
        // Cleared before the callback runs, so it runs at most once and may call request again
        // without losing the new callback.
        pending = null
        answer(granted())
    }
}
