/*
 * Undoes a screen's window changes when its Compose effect is disposed, and does nothing when no
 * window was given.
 */
package raltevio.wallet.verify

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Clears the keep-screen-on and secure window flags and restores the brightness on dispose.
internal class WindowRestore(
    private val window: Window?,
    private val before: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
        window?.let {
            val attributes = it.attributes
            // With no saved brightness, BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
            // system setting.
            attributes.screenBrightness = before ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Assigning the attributes back is what applies the new brightness to the window.
            it.attributes = attributes
        }
    }
}
