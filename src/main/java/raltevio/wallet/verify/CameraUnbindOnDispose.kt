package raltevio.wallet.verify

import androidx.compose.runtime.DisposableEffectResult

// Releases the session's camera binding when its preview leaves the screen.
internal class CameraUnbindOnDispose(private val camera: CameraCapture) : DisposableEffectResult {
    /**
     * Unbinds whenever the preview leaves composition, whatever state the session is in.
     */
    override fun dispose() = camera.unbind()
}
