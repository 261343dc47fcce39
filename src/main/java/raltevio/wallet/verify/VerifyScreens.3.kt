/*
 * Draws the verification flow as one scrolling Compose column and picks what to show from the
 * controller's current State, with one branch per state. Each button or callback sends the user's
 * action back to the controller, apart from the drawing step, which goes through the presenter.
 * The two photo states share PhotoCapture and differ only in their strings and in whether the
 * photo goes to reference or frame. Leaving the screen calls controller.disperse once, whatever
 * state it is in.
 */
package raltevio.wallet.verify

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import raltevio.wallet.R
import raltevio.wallet.brandName
import raltevio.wallet.verify.VerifyController.State

/**
 * Size of the square canvas that holds the success tick on the Passed screen.
 */
private val PASSED_TICK_SIZE = 120.dp
/**
 * Passed to drawSuccessTick as the first colour, with white as the second.
 */
private val FRAMED = Color(0xFF43A047)

/**
 * The defaults let callers leave out photo support: takePhoto then returns null for every capture
 * it is given.
 */
@Composable
fun VerifyScreen(
    controller: VerifyController,
    presenter: VerifyPresenter,
    onScan: () -> Unit,
    onExit: () -> Unit,
    photos: Photos? = null,
    takePhoto: (ByteArray) -> PhotoRef? = { null },
) {
    // Copied into a local val so the when branches below can smart-cast it to each State subtype;
    // Kotlin does not smart-cast a property read from another object.
    val state = controller.state

    // Keyed on Unit, so the effect is set up once when the screen enters composition; disperse
    // runs only when the screen leaves composition, not on state changes.
    DisposableEffect(Unit) { onDispose { controller.disperse() } }

    // verticalScroll comes before the inset and 24dp padding, so the padding is part of the
    // scrolled content and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.verify_heading), style = MaterialTheme.typography.headlineSmall)
        // Shown above every state and calls onExit directly, unlike the per-state CancelButton,
        // which goes through the controller.
        Button(onExit) { Text(stringResource(R.string.verify_cancel)) }

        when (state) {
            is State.Preparing -> Progress(R.string.verify_loading)

            is State.Ready -> {
                // Each of the two choices sends a different Answer to the same controller.answer
                // call; the second label has brandName() filled into its string.
                Button({ controller.answer(Answer.ATTESTED) }) { Text(stringResource(R.string.verify_ready_attested)) }
                Button({ controller.answer(Answer.IS_APP) }) {
                    Text(stringResource(R.string.verify_ready_app, brandName()))
                }
            }

            State.Sealing -> Progress(R.string.verify_sealing)

            State.Blocked -> {
                Text(stringResource(R.string.verify_blocked_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.verify_blocked_body), style = MaterialTheme.typography.bodyLarge)
                CancelButton(controller)
            }

            is State.CapturingReference ->
                PhotoCapture(
                    R.string.verify_reference_title, R.string.verify_reference_body,
                    R.string.verify_photo_take, R.string.verify_photo_retake, R.string.verify_photo_use,
                    photos, takePhoto, onBack = { controller.back() }, onPhoto = { controller.reference(it) },
                )

            // The camera result goes straight to controller.scanned; a cancel button sits under
            // the preview so the user can leave this state.
            State.Scanning ->
                Column {
                    ScanCamera("verify", onScanned = { controller.scanned(it) })
                    CancelButton(controller)
                }

            is State.Framing ->
                PhotoCapture(
                    R.string.verify_frame_title, R.string.verify_frame_body,
                    R.string.verify_photo_take, R.string.verify_photo_retake, R.string.verify_photo_use,
                    photos, takePhoto, onBack = { controller.back() }, onPhoto = { controller.frame(it) },
                )

            State.Sending -> Progress(R.string.verify_sending)

            State.Drawing -> {
                // Remembered inside this branch, so the typed text is lost and starts empty again
                // whenever the state leaves Drawing and later comes back.
                var answer by remember { mutableStateOf("") }
                TextField(
                    value = answer,
                    onValueChange = { answer = it },
                    label = { Text(stringResource(R.string.verify_word_hint)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Recomputed from the text on every keystroke.
                DrawnLineText(drawnLineSet(answer))
                val funnel = rememberReadBackFunnel(presenter)
                // The read-back buttons appear when the funnel is enabled, or when reader is not
                // idle and drawDispatchable is true; if neither holds, no buttons are drawn.
                val readingRoomOpen = !reader.isIdle && drawDispatchable
                // The fourth argument is false for empty or whitespace-only text; onSubmit sends
                // the text as it is when pressed.
                if (funnel.enabled || readingRoomOpen) ReadBackButtons(funnel, readingRoomOpen, { dispatchDraw(presenter) }, answer.isNotBlank(),
                    onSubmit = { submit(presenter, answer) },
                )
            }

            is State.Verifying -> Progress(R.string.verify_preparing)

            is State.Passed -> {
                Canvas(Modifier.size(PASSED_TICK_SIZE)) { drawSuccessTick(FRAMED, Color.White) }
                Text(stringResource(R.string.verify_passed_title), style = MaterialTheme.typography.displaySmall)
                // "Landed" picks the settled wording over the still-pending one.
                val body = when (state.outcome) {
                    // Because this when produces a value, it must cover every Outcome, so a new
                    // Outcome will not compile until it has a branch here. For example, RENEWED
                    // with landed false shows renew_passed_pending.
                    VerifyController.Outcome.ENROLLED ->
                        if (state.landed) R.string.verify_passed_body else R.string.verify_passed_pending
                    VerifyController.Outcome.RENEWED ->
                        if (state.landed) R.string.renew_passed_body else R.string.renew_passed_pending
                }
                Text(stringResource(body), style = MaterialTheme.typography.bodyLarge)
                // Nothing here is shown without an account; the username line needs a non-null
                // username.
                state.account?.let { account ->
                    account.username?.let {
                        Text(stringResource(R.string.verify_passed_username, it), style = MaterialTheme.typography.bodyLarge)
                    }
                    // Compared with false explicitly, so a null passwordOpens shows no warning.
                    if (account.passwordOpens == false) {
                        Text(
                            stringResource(R.string.verify_passed_password_not_stored),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Shown in a monospaced font under its label, only when identity is non-null.
                state.identity?.let {
                    Text(stringResource(R.string.verify_passed_card_label), style = MaterialTheme.typography.bodySmall)
                    Text(it, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
                }
                Button({ controller.done() }) { Text(stringResource(R.string.verify_done)) }
            }

            State.HeldElsewhere -> {
                Text(stringResource(R.string.verify_held_elsewhere_title), style = MaterialTheme.typography.headlineSmall)
                Text(
                    stringResource(R.string.verify_held_elsewhere_body, brandName()),
                    style = MaterialTheme.typography.bodyMedium,
                )
                CancelButton(controller)
            }

            is State.Failed -> {
                // A neutral failure shows generic text and ignores advice; otherwise
                // FailureCopy.of maps the advice to a title and a line, each passed through
                // resolve.
                if (state.neutral) {
                    Text(stringResource(R.string.verify_failed_title), style = MaterialTheme.typography.headlineSmall)
                    Text(stringResource(R.string.verify_failed_neutral), style = MaterialTheme.typography.bodyLarge)
                } else {
                    val copy = FailureCopy.of(state.advice)
                    Text(resolve(copy.title), style = MaterialTheme.typography.headlineSmall)
                    Text(resolve(copy.line), style = MaterialTheme.typography.bodyLarge)
                }
                // Attempts used, out of three.
                Text(
                    pluralStringResource(R.plurals.verify_failed_attempts, state.attempts, state.attempts, 3),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The button and the progress bar both depend on settling: when it is true the
                // button is disabled and the bar is shown, and when it is false the button is
                // enabled and there is no bar.
                Button({ controller.retry() }, enabled = !state.settling) { Text(stringResource(R.string.verify_retry)) }
                if (state.settling) LinearProgressIndicator(Modifier.fillMaxWidth())
                CancelButton(controller)
            }

            // No retry is offered here or in TryLater; cancelling is the only action left.
            State.OutOfTries -> {
                Text(stringResource(R.string.verify_out_of_tries_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.verify_out_of_tries_body), style = MaterialTheme.typography.bodyMedium)
                CancelButton(controller)
            }

            State.TryLater -> {
                Text(stringResource(R.string.verify_try_later_title), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.verify_try_later_body), style = MaterialTheme.typography.bodyMedium)
                CancelButton(controller)
            }
        }
    }
}
