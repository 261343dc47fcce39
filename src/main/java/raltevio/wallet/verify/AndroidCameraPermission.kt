package raltevio.wallet.verify

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * The Android permission path. The permission result loops back through [onResult], called from
 * the launcher registered on the Activity.
 */
class AndroidCameraPermission(
    private val activity: FragmentActivity,
    private val launcher: ActivityResultLauncher<String>,
) : CameraPermission {

    /**
     * Callback of the request in flight; a later request replaces it, so only the latest caller is
     * answered.
     */
    private var pending: ((Boolean) -> Unit)? = null

    override fun granted(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    override fun request(onAnswer: (Boolean) -> Unit) {
        if (granted()) {
            onAnswer(true)
            return
        }
        pending = onAnswer
        launcher.launch(Manifest.permission.CAMERA)
    }

    /** Called from the launcher's result callback on the Activity. */
    fun onResult() {
        val callback = pending ?: return
        // Cleared first, so a repeated result is ignored and the callback can request again.
        pending = null
        callback(granted())
    }
}
