package raltevio.wallet.verify

import androidx.compose.runtime.DisposableEffectResult

// Unbinds the warm camera unless the controller has moved on to capturing with it.
internal class WarmCameraDispose(
    private val controller: VerifyController,
    private val camera: CameraCapture,
) : DisposableEffectResult {
    override fun dispose() {
        // While Capturing, the session still uses this camera, so unbinding here would cut it off.
        if (controller.state != VerifyController.State.Capturing) camera.unbind()
    }
}
