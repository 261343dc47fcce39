package raltevio.wallet.verify

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner

private val FRAMED = Color(0xFF43A047)

// CAPTURING: bind the capture on first use; once bound, only re-show the
// preview on the fresh view.
@Composable
fun Capturing(
    controller: VerifyController,
    capture: CameraCapture,
    view: PreviewView,
    owner: LifecycleOwner,
    prompt: ServerMessage.Prompt,
) {
    // Keyed on the view, so a fresh PreviewView disposes the old effect (hiding its preview)
    // before this one binds or re-shows on the new view.
    DisposableEffect(view) {
        if (capture.isBound) {
            capture.showPreview(view)
        } else {
            capture.bind(owner, view, controller)
        }
        // Only the preview is hidden here; the capture stays bound, so the next run takes the
        // showPreview branch.
        onDispose { capture.hidePreview() }
    }
    OnColour {
        GesturePrompt(prompt, controller.promptSerial, controller.promptAccepted)
    }
}

@Composable
private fun OnColour(content: @Composable () -> Unit) {
    // Dark translucent pill behind content shown over the camera preview.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.75f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Framing guide drawn over the preview: the high-five guide in high-five mode,
 * the face oval otherwise. Parts turn green once framed or seen.
 */
@Composable
private fun FramingGuide(
    highFive: Boolean,
    framed: Boolean,
    faceInView: Boolean,
    seenFace: Boolean?,
    seenHand: Boolean?,
) {
    val oval = when {
        // High-five mode ignores framed; the oval turns green only when the face is in view and
        // seenFace is true, so null counts as not seen.
        highFive -> if (faceInView && seenFace == true) FRAMED else Color.White
        framed -> FRAMED
        else -> Color.LightGray
    }
    val palm = if (seenHand == true) FRAMED else Color.White
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Scales with the canvas but never drops below 2dp, e.g. a 1000px short side gives 12px.
        val stroke = maxOf(size.minDimension * 0.012f, 2.dp.toPx())
        if (highFive) {
            drawHighFiveGuide(oval, palm, stroke)
        } else {
            drawFaceOval(oval, strokeWidth = stroke)
        }
    }
}
