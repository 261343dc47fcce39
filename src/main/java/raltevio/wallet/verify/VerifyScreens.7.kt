package raltevio.wallet.verify

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import raltevio.wallet.R
import raltevio.wallet.brandName

/**
 * Binds the camera to the current lifecycle ahead of capture, unless it is already bound.
 */
@Composable
private fun WarmCamera(controller: VerifyController, capture: CameraCapture) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Binding is skipped if already bound, so rerunning this effect for a new lifecycle owner
        // never binds twice.
        if (!capture.isBound()) capture.bind(lifecycleOwner, null, controller)
        // The camera stays bound on dispose; only the warmed flag is cleared, so the controller
        // stops treating the camera as warmed once this leaves composition or the lifecycle owner
        // changes.
        onDispose { controller.cameraWarmed = false }
    }
}

/** A button that expands or collapses the privacy note about the pictures taken. */
@Composable
private fun PicturesNote() {
    // Saveable, so the note stays open or closed across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { open = !open }) {
        Text(stringResource(R.string.verify_why))
    }
    if (open) {
        Text(stringResource(R.string.verify_intro_privacy, brandName()), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Exhaustive over Gesture, so adding a gesture fails to compile until it gets a string.
 */
private fun gestureText(gesture: Gesture): Int = when (gesture) {
    Gesture.OPEN_PALM -> R.string.verify_gesture_open_palm
    Gesture.FINGERS_1 -> R.string.verify_gesture_fingers_1
    Gesture.FINGERS_2 -> R.string.verify_gesture_fingers_2
    Gesture.FINGERS_3 -> R.string.verify_gesture_fingers_3
    Gesture.TOUCH_NOSE -> R.string.verify_gesture_touch_nose
    Gesture.FIST -> R.string.verify_gesture_fist
    Gesture.THUMBS_UP -> R.string.verify_gesture_thumbs_up
}

/** The string for a capture quality hint, or null when there is nothing to correct. */
private fun hintText(hint: Hint): Int? = when (hint) {
    // Null lets the caller show no hint at all.
    Hint.OK -> null
    Hint.TOO_DARK -> R.string.verify_hint_too_dark
    Hint.TOO_BRIGHT -> R.string.verify_hint_too_bright
    Hint.CENTRE_FACE -> R.string.verify_hint_centre_face
    Hint.MOVE_CLOSER -> R.string.verify_hint_move_closer
    Hint.MOVE_FURTHER -> R.string.verify_hint_move_further
    Hint.HOLD_STEADY -> R.string.verify_hint_hold_steady
    Hint.FACE_IN_VIEW -> R.string.verify_hint_face_in_view
    Hint.HOLD_HAND_STILL -> R.string.verify_hint_hold_hand_still
}

/** A dialog offering to switch to waiting for a hand-off, when the controller allows it. */
@Composable
private fun WaitingHandoffNote(controller: VerifyController) {
    // Outside taps and back do nothing, so only the dismiss button closes it. The switch button
    // appears only while the controller allows the switch.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            if (controller.maySwitchToWaitingHandoff) TextButton(onClick = { controller.switchToWaitingHandoff() }) {
                Text(stringResource(R.string.verify_handoff_switch))
            }
        },
        dismissButton = {
            TextButton(onClick = { controller.dismissWaitingHandoff() }) { Text(stringResource(R.string.action_dismiss)) }
        },
        title = { Text(stringResource(R.string.verify_handoff_title)) },
        text = { Text(stringResource(R.string.verify_handoff_text)) },
    )
}
