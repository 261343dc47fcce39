package raltevio.wallet

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * The platform permission behind `NotificationPermission`.
 *
 * Requests go through an `ActivityResultLauncher`; its result callback should call [onResult] so
 * the state is read again.
 */
internal class AndroidNotificationPermission(
    private val activity: FragmentActivity,
    private val launcher: ActivityResultLauncher<String>,
) : NotificationPermission {
    /**
     * Compose state, so anything reading granted() recomposes once onResult updates it.
     */
    private var allowed: Boolean by mutableStateOf(check())

    override fun granted(): Boolean = allowed

    override fun request() {
        // Below API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Reads the permission again once the launcher has answered. */
    fun onResult() {
        // Until this runs after a request, granted() reports the value from before it.
        allowed = check()
    }

    private fun check(): Boolean {
        // Below API 33 there is no runtime permission, so notifications count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }
}
