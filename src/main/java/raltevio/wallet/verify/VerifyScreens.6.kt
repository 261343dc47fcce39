package raltevio.wallet.verify

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import raltevio.wallet.R

@Composable
private fun Capturing(controller: VerifyController, capture: CameraCapture) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered so the same PreviewView is bound by capture and shown by AndroidView across
    // recompositions.
    val view = remember {
        // COMPATIBLE mode renders the preview through a TextureView, so the rounded clip on the
        // enclosing Box applies to the camera image; a SurfaceView would draw past it.
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }

    // Keep the screen on, block screenshots and run at full brightness while capturing; put it back after.
    DisposableEffect(activity) {
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)

        // Saved so dispose restores the brightness that was set before; -1f hands brightness back
        // to the user's setting.
        val before = window?.attributes?.screenBrightness
        // Changes to the attributes object only take effect once it is assigned back to the
        // window.
        window?.attributes = window?.attributes?.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        }
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
            window?.attributes = window?.attributes?.apply { screenBrightness = before ?: -1f }
        }
    }

    // Bind the camera to the preview for as long as the lifecycle owner stays.
    DisposableEffect(owner) {
        // Keyed on the owner, so a new owner stops the old binding before starting again.
        capture.start(view, owner, controller)
        onDispose { capture.stop() }
    }

    val flash = controller.flash
    val highFive = controller.phase == Phase.HIGH_FIVE
    val prompt = controller.prompt
    // While a flash colour is set the whole backdrop shows it; otherwise it stays black.
    Box(Modifier.fillMaxSize().background(flash?.let { Color(it.argb()) } ?: Color.Black)) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OnColour { Text(
                text = stringResource(
                    when {
                        // Order matters: the countdown wins over connecting, and both win over the
                        // phase step.
                        controller.waitingToStart -> R.string.verify_countdown
                        controller.connecting -> R.string.verify_connecting
                        highFive -> R.string.verify_step_high_five
                        else -> R.string.verify_step_wave
                    }
                ),
                color = Color.White, style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            ) }

            // The preview shrinks during a flash, so more of the screen shows the flash colour.
            Box(
                Modifier.fillMaxWidth(if (flash != null) 0.42f else 0.7f).aspectRatio(3f / 4f)
                    .clip(RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                AndroidView({ view }, Modifier.fillMaxSize())
                FramingGuide(highFive, controller.framed, controller.faceInView,
                    controller.seenFace, controller.seenHand)
            }

            // progress once the check is running; then the server's prompt, else the phase's ask
            if (!controller.waitingToStart && !controller.connecting) {
                OnColour { CheckProgress(controller.promptsAsked, controller.promptsAnswered, controller.flashed) }
            }
            if (prompt != null) {
                // Shown larger while a flash is on.
                OnColour { Text(
                    text = prompt.text,
                    color = Color.White,
                    style = if (controller.flash != null) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                ) }
            } else if (!controller.connecting) {
                OnColour { Text(
                    text = stringResource(if (highFive) R.string.verify_phase_high_five else R.string.verify_phase_wave),
                    color = Color.White,
                    style = if (flash != null) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                ) }
            }

            // No hint line when hintText gives null.
            hintText(controller.hint)?.let { text ->
                OnColour { Text(stringResource(text), color = Color.White,
                    style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center) }
            }

            if (Guidance.flashNotice(controller.flashSoon, controller.flashed)) {
                OnColour { Text(stringResource(R.string.verify_flash_notice), color = Color.White,
                    style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center) }
            }

            Spacer(Modifier.height(8.dp))
            OnColour { TextButton(onClick = controller::cancel) {
                Text(stringResource(R.string.verify_cancel), color = Color.White)
            } }
        }
    }
}
