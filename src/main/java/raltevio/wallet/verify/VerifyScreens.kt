/*
 * Draws every step of the camera check as Compose UI driven by a VerifyController: each screen
 * reads the controller's state and fields and reports taps by calling controller methods such as
 * begin, cancel, retry or submitPassword, keeping only local input, toggles and a
 * stop-confirmation flag itself. The two-argument VerifyScreen is the entry point; it installs
 * back handling and the hand-off dialog, then picks one view per state. Capturing fills the screen
 * over a camera preview, hand-off and fee states go through the one-argument VerifyScreen, and the
 * rest sit in a scrolling Page. Window flags, brightness and camera binding are set and released
 * in DisposableEffects keyed on the activity, lifecycle owner or preview view.
 */
package raltevio.wallet.verify

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import raltevio.wallet.BackRouting
import raltevio.wallet.R
import raltevio.wallet.UsernameForm
import raltevio.wallet.UsernameProblem
import raltevio.wallet.appName
import raltevio.wallet.brandName
import raltevio.wallet.credentialEntry
import raltevio.wallet.named
import raltevio.wallet.tokenAmount
import raltevio.wallet.tokenName
import raltevio.wallet.verify.VerifyController.Problem
import raltevio.wallet.verify.VerifyController.State

/**
 * Recovery step: the user enters either a username or an address, and can
 * switch between the two.
 */
@Composable
internal fun RecoverScreen(state: State.RecoverWhich, controller: VerifyController) {
    // Keyed on the sub-step, so switching between username and address starts
    // from an empty field.
    var input by rememberSaveable(state.byAddress) { mutableStateOf("") }

    // The title is the same in both sub-steps; only the body, the label and the toggle's text
    // depend on state.byAddress.
    Text(
        stringResource(R.string.recover_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        if (state.byAddress) {
            stringResource(R.string.recover_which_body)
        } else {
            stringResource(R.string.recover_username_body, brandName())
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // Trimming on every change means leading or trailing spaces never reach the state, so a field
    // holding only spaces stays empty and the button stays disabled.
    OutlinedTextField(
        input,
        { typed -> input = typed.trim() },
        modifier = Modifier.fillMaxWidth(),
        // Shown whether or not the field is being edited, so the user always
        // knows what the box is for.
        label = {
            Text(stringResource(if (state.byAddress) {
                R.string.recover_which_label
            } else {
                R.string.recover_username_label
            }))
        },
        keyboardOptions = KeyboardOptions(
            // An address is ASCII; it must not be autocorrected into words.
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
        ),
        singleLine = true,
    )
    // The same error line is used in both modes; whether the entry was invalid comes from the
    // controller's state, not from any check made here.
    if (state.invalid) {
        Text(
            stringResource(R.string.recover_which_invalid),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The mode picks the controller call: recoverCard for an address, recoverUsername for a
    // username, each given the trimmed input. The button is disabled while the field is empty, so
    // neither call is made without input.
    Button(
        onClick = {
            if (state.byAddress) controller.recoverCard(input) else controller.recoverUsername(input)
        },
        enabled = input.isNotEmpty(),
    ) { Text(stringResource(R.string.recover_which_continue)) }
    // Flips the sub-step through the controller; because input is keyed on byAddress, the field
    // clears once the new state arrives.
    TextButton({ controller.recoverByAddress(!state.byAddress) }) {
        Text(stringResource(if (state.byAddress) {
            R.string.recover_use_username
        } else {
            R.string.recover_use_address
        }))
    }
    CancelButton(controller)
}

/**
 * Enrolment's username step. The shared UsernameForm shows at most one problem, chosen in the
 * order taken, invalid, offline, so a taken name hides any other flag.
 */
@Composable
internal fun ChooseUsernameScreen(state: State.ChooseUsername, controller: VerifyController) {
    UsernameForm(
        title = stringResource(R.string.enrol_username_title),
        body = stringResource(R.string.enrol_username_body),
        problem = when {
            // The refused name both selects TAKEN here and is passed on below as rejected.
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.offline -> UsernameProblem.OFFLINE
            else -> null
        },
        rejected = state.taken,
        working = state.checking,
        button = stringResource(R.string.username_continue_button),
        onSubmit = controller::chooseUsername,
        lookup = controller.usernameLookup,
    )
    CancelButton(controller)
}

/**
 * Claiming a username: the same form as enrolment, but a failed claim takes the place of offline
 * as the third problem, and the body wording changes when a name is required.
 */
@Composable
internal fun ClaimUsernameScreen(state: State.ClaimUsername, controller: VerifyController) {
    UsernameForm(
        title = stringResource(R.string.claim_username_title),
        body = stringResource(if (state.required) {
            R.string.claim_username_body_password
        } else {
            R.string.claim_username_body
        }),
        problem = when {
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.failed -> UsernameProblem.FAILED
            else -> null
        },
        rejected = state.taken,
        working = state.working,
        button = stringResource(R.string.claim_username_button),
        onSubmit = controller::claimUsername,
        lookup = controller.usernameLookup,
    )
    // Skipping is offered only when a name is not required.
    if (!state.required) {
        // Disabled while a claim is working, so skipping and a pending claim are not both started
        // from this screen.
        TextButton(onClick = controller::skipUsername, enabled = !state.working) {
            Text(stringResource(R.string.claim_username_skip))
        }
    }
    // This note is shown whatever the required flag or working state.
    Text(
        stringResource(R.string.account_keep_open),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Intro for all four purposes: a purpose-specific title and body, then the shared check
 * explanation, the start button, the privacy note and cancel.
 */
@Composable
internal fun IntroScreen(state: State.Intro, controller: VerifyController) {
    Text(stringResource(introTitle(state.purpose)), style = MaterialTheme.typography.headlineSmall)
    // Every purpose is listed; ENROLL adds no body of its own, so its intro goes straight from the
    // title to CheckIntro.
    when (state.purpose) {
        Purpose.VERIFY -> Text(
            stringResource(R.string.renew_intro_body),
            style = MaterialTheme.typography.bodyLarge,
        )
        Purpose.RECOVER -> Text(
            stringResource(R.string.recover_intro_body),
            style = MaterialTheme.typography.bodyLarge,
        )
        Purpose.ENROLL -> Unit
        Purpose.CANCEL_ROTATION -> Text(
            stringResource(R.string.cancel_check_intro_body),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    CheckIntro()
    // Start calls controller.begin(); the privacy note follows it and starts collapsed.
    StartButton(controller)
    PicturesNote()
    CancelButton(controller)
}

/**
 * Password step: a new password and its confirmation, submitted to the
 * controller from the keyboard's Done action or the button.
 */
@Composable
private fun passwordStep(controller: VerifyController, state: VerifyController.State.ChoosePassword) {
    // Plain remember, so both entries survive recomposition but are not kept in saved instance
    // state; they are also not cleared when the controller reports a problem.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    Text(
        stringResource(R.string.recover_password_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.recover_password_body),
        style = MaterialTheme.typography.bodyMedium,
    )
    // contentType NewPassword marks both fields for autofill as a new password.
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text(stringResource(R.string.recover_password_label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Next,
        ),
        modifier = Modifier.fillMaxWidth().credentialEntry().semantics {
            contentType = ContentType.NewPassword
        },
    )
    // The confirm field's Done key and the button below make the same submitPassword call with
    // both values, so checking length and match is left to the controller.
    OutlinedTextField(
        value = confirm,
        onValueChange = { confirm = it },
        label = { Text(stringResource(R.string.recover_password_confirm_label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = {
            controller.submitPassword(password, confirm)
        }),
        modifier = Modifier.fillMaxWidth().credentialEntry().semantics {
            contentType = ContentType.NewPassword
        },
    )

    // state.problem is what the controller found on the last submit; null shows no error line.
    state.problem?.let { problem ->
        Text(
            when (problem) {
                // MIN_PASSWORD is passed both as the plural quantity and as the format argument,
                // so the form of the words and the number shown always agree with the controller's
                // minimum.
                VerifyController.PasswordProblem.TOO_SHORT ->
                    pluralStringResource(
                        R.plurals.recover_password_short,
                        VerifyController.MIN_PASSWORD,
                        VerifyController.MIN_PASSWORD,
                    )
                VerifyController.PasswordProblem.MISMATCH ->
                    stringResource(R.string.recover_password_mismatch)
            },
            color = MaterialTheme.colorScheme.error,
        )
    }

    Button(onClick = {
        controller.submitPassword(password, confirm)
    }) { Text(stringResource(R.string.recover_password_submit)) }

    CancelButton(controller)
}

/**
 * Shown when no camera can be used; retrying calls begin() again, the same call as the intro's
 * start button, and the body names the app.
 */
@Composable
private fun noCameraStep(controller: VerifyController) {
    Text(
        stringResource(R.string.verify_no_camera_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.verify_no_camera_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    Button(onClick = {
        controller.begin()
    }) { Text(stringResource(R.string.verify_no_camera_retry)) }
    CancelButton(controller)
}

/**
 * Asks for another capture: how many were taken and how many checks are needed, with nextCapture()
 * to go on.
 */
@Composable
private fun oneMoreStep(
    state: VerifyController.State,
    controller: VerifyController,
) {
    Text(
        stringResource(R.string.verify_one_more_title),
        style = MaterialTheme.typography.headlineSmall,
    )

    // The dispatcher calls this only for State.OneMore, so the cast holds.
    val checks = state as VerifyController.State.OneMore
    // captures fills the first argument; needed both chooses the plural form and is its number,
    // e.g. needed 2 puts the plural phrase for two checks inside the body.
    Text(
        stringResource(
            R.string.verify_one_more_body,
            checks.captures,
            pluralStringResource(
                R.plurals.verify_signup_checks,
                checks.needed,
                checks.needed,
            ),
        ),
        style = MaterialTheme.typography.bodyLarge,
    )

    Button(onClick = {
        controller.nextCapture()
    }) { Text(stringResource(R.string.verify_one_more_next)) }

    CancelButton(controller)
}

@Composable
private fun donationStep(controller: VerifyController, state: VerifyController.State.Donate) {
    // Hands the Donate state and the controller straight to DonationPrompt.
    DonationPrompt(
        controller = controller,
        state = state,
    )
}

/** The unavailable state shows the specific reason, a retry where it can help, and a cancel. */
@Composable
private fun VerifyScreenBody(state: State, controller: VerifyController) {
    // Every problem shares this one title; the body, the reason code and the buttons vary by kind.
    Text(stringResource(R.string.verify_failed_title), style = MaterialTheme.typography.headlineSmall)
    // Only reached for State.Unavailable from the dispatcher, so the cast holds.
    val unavailable = state as State.Unavailable
    Text(
        named(
            when (unavailable.kind) {
                // The when is an expression over Problem, so a new kind fails to compile until it
                // has a message here; each message goes through named().
                Problem.OFFLINE -> R.string.verify_offline
                Problem.SERVER -> R.string.verify_server
                Problem.OUTDATED -> R.string.verify_outdated
                Problem.EXPIRED -> R.string.verify_expired
                Problem.SIGNUP_ENDED -> R.string.verify_signup_ended
                Problem.NOT_THE_TRANSACTION -> R.string.verify_not_the_transaction
                Problem.NO_ACCOUNT -> R.string.recover_no_account
                Problem.SIGN_IN -> R.string.verify_sign_in_refused
                Problem.CAMERA -> R.string.verify_camera_failed
            },
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The reason code, when the state carries one, is shown in monospace under the message.
    unavailable.reason?.let {
        Text(
            stringResource(R.string.verify_reason_code, it),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Retry is left out only for OUTDATED and NO_ACCOUNT; every other kind, OFFLINE and CAMERA
    // included, gets retry() alongside cancel.
    if (unavailable.kind != Problem.OUTDATED && unavailable.kind != Problem.NO_ACCOUNT) {
        Button(onClick = { controller.retry() }) { Text(named(R.string.action_try_again)) }
    }
    CancelButton(controller)
}

/**
 * Routes back by the controller's state; while idle, back is left to the system. Stopping asks
 * for confirmation first.
 */
@Composable
private fun CheckBack(controller: VerifyController) {
    // The activity may be null, which is why moveTaskToBack is called through a safe call.
    val activity = LocalActivity.current
    // confirming tracks whether the stop dialog is open; plain remember, so a configuration change
    // closes it.
    var confirming by remember { mutableStateOf(false) }
    // Recomputed from the current state on every recomposition, so the back handler and the dialog
    // check below use the latest routing.
    val routing = BackRouting.check(controller.state)
    // While Idle the handler is disabled and back goes to the system.
    val coming = controller.state != State.Idle
    BackHandler(enabled = coming) {
        // `when` keeps the list exhaustive at compile time, so a new outcome cannot be silently
        // ignored on back.
        when (routing) {
            BackRouting.Check.STAY -> Unit
            // Cancels and sends the task to the background.
            BackRouting.Check.LEAVE_HANDOFF -> {
                controller.cancel()
                activity?.moveTaskToBack(true)
            }
            // ASK_STOP cancels nothing yet; it only opens the dialog below.
            BackRouting.Check.ASK_STOP -> confirming = true
            BackRouting.Check.DONE -> controller.done()
            // Back on the donation step skips it rather than cancelling the check.
            BackRouting.Check.SKIP_DONATION -> controller.skipDonation()
            BackRouting.Check.CANCEL -> controller.cancel()
        }
    }
    // Both conditions are needed: if the state moves on while the dialog is open, routing is no
    // longer ASK_STOP and the dialog disappears without a button being pressed.
    if (confirming && routing == BackRouting.Check.ASK_STOP) {
        // Confirming sets the flag false and cancels the check; dismissing, or touching outside,
        // only closes the dialog and the check carries on.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        controller.cancel()
                    },
                ) { Text(named(R.string.verify_stop)) }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(named(R.string.action_continue)) } },
            title = { Text(named(R.string.verify_stop_title)) },
            text = { Body(named(R.string.verify_stop_body)) },
        )
    }
}

/** The introduction's headline for each purpose. */
private fun introTitle(purpose: Purpose): Int =
    when (purpose) {
        // Exhaustive over Purpose, so a new purpose needs a headline here; VERIFY and RECOVER
        // reuse the renew and recover titles.
        Purpose.ENROLL -> R.string.verify_intro_title
        Purpose.VERIFY -> R.string.renew_title
        Purpose.RECOVER -> R.string.recover_title
        Purpose.CANCEL_ROTATION -> R.string.cancel_check_title
    }

/** A line by resource, with its argument resources resolved first. */
@Composable
private fun resolve(line: FailureCopy.Line): String =
    stringResource(line.res, *line.args.map { stringResource(it) }.toTypedArray())

/**
 * Layout of the non-camera states: insets are applied before scrolling so the content scrolls
 * inside the safe area, and the 24dp padding sits inside the scrolled content. Each composable a
 * screen emits becomes a Column child, 16dp apart.
 */
@Composable
private fun Page(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

/**
 * Full-width 64dp start button; it calls begin(), the same call the no-camera step uses to retry.
 */
@Composable
private fun StartButton(controller: VerifyController) {
    Button(
        onClick = { controller.begin() },
        modifier = Modifier.fillMaxWidth().height(64.dp),
    ) { Text(text = stringResource(R.string.verify_action_start)) }
}

/**
 * Cancel shared by most steps; it only calls controller.cancel(), and what follows is up to the
 * controller.
 */
@Composable
private fun CancelButton(controller: VerifyController) {
    TextButton(
        onClick = { controller.cancel() },
    ) { Text(text = stringResource(R.string.verify_action_cancel)) }
}

/** Describes what a handoff is for; recover and cancel name the target as "@username" or its identity. */
@Composable
private fun handoffPurposeLine(purpose: HandoffPurpose): String =
    when (purpose.purpose) {
        Purpose.VERIFY -> stringResource(R.string.verify_handoff_for_verify)
        // The target falls back from @ plus the username, to the identity, to an empty string. For
        // example, targetUsername abc gives @abc, and a null username with an identity set shows
        // the identity as it is.
        Purpose.RECOVER ->
            stringResource(
                R.string.verify_handoff_for_recover,
                purpose.targetUsername?.let { "@$it" } ?: purpose.targetIdentity ?: "",
            )
        Purpose.CANCEL_ROTATION ->
            stringResource(
                R.string.verify_handoff_for_cancel,
                purpose.targetUsername?.let { "@$it" } ?: purpose.targetIdentity ?: "",
            )
        Purpose.ENROLL -> stringResource(R.string.verify_handoff_for_enroll)
    }

/**
 * Full-screen camera step: a flash-coloured or black backdrop, a heading, the preview with its
 * framing guide, progress, the prompt, a hint and cancel, all read from the controller on each
 * recomposition.
 */
@Composable
private fun Capturing(controller: VerifyController, capture: CameraCapture) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered without a key, so one PreviewView lives as long as this composable and is the
    // view bound below, even if the lifecycle owner changes.
    val view = remember {
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }

    // Keep the screen on, block screenshots and run at full brightness while capturing; put it back after.
    DisposableEffect(activity) {
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)

        // The previous brightness is saved before overriding and written back on dispose; if it
        // could not be read, -1f hands brightness back to the system setting.
        val before = window?.attributes?.screenBrightness
        // The attributes are assigned back to the window because changing the returned object
        // alone does not update the window.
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
        // Keyed on the lifecycle owner: a new owner first unbinds the old binding, then binds
        // again with the same view.
        capture.bind(owner, view, controller)
        onDispose { capture.unbind() }
    }

    // flash, phase and prompt are read once per recomposition so the uses below agree.
    val flash = controller.flash
    val highFive = controller.phase == Phase.HIGH_FIVE
    val prompt = controller.prompt
    // While the flash runs, its colour becomes the full-screen background; otherwise the backdrop
    // is black.
    Box(Modifier.fillMaxSize().background(flash?.let { Color(it.argb()) } ?: Color.Black)) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OnColour { Text(
                text = stringResource(
                    when {
                        // Heading priority is countdown, then connecting, then the high-five or
                        // wave step; waitingToStart wins even if connecting is also true.
                        controller.waitingToStart -> R.string.verify_countdown
                        controller.connecting -> R.string.verify_connecting
                        highFive -> R.string.verify_step_high_five
                        else -> R.string.verify_step_wave
                    }
                ),
                color = Color.White, style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            ) }

            // During the flash the preview shrinks from 70% to 42% of the width, leaving more of
            // the screen showing the flash colour; the 3:4 box is clipped to rounded corners.
            Box(
                Modifier.fillMaxWidth(if (flash != null) 0.42f else 0.7f).aspectRatio(3f / 4f)
                    .clip(RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                AndroidView({ view }, Modifier.fillMaxSize())
                // The guide is drawn over the preview inside the same clipped box.
                FramingGuide(highFive, controller.framed, controller.faceInView,
                    controller.seenFace, controller.seenHand)
            }

            // progress once the check is running; then the server's prompt, else the phase's ask
            if (!controller.waitingToStart && !controller.connecting) {
                OnColour { CheckProgress(controller.promptsAsked, controller.promptsAnswered, controller.flashed) }
            }
            // A server prompt takes priority over the phase text; with no prompt, the phase text
            // is held back only while connecting, so it also shows during the countdown.
            if (prompt != null) {
                OnColour { Text(
                    text = stringResource(gestureText(prompt.gesture)),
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

            // Hint.OK maps to null, so no hint pill is drawn when nothing needs correcting.
            hintText(controller.hint)?.let { text ->
                OnColour { Text(stringResource(text), color = Color.White,
                    style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center) }
            }

            // Whether to warn of the flash is decided by Guidance.flashNotice from flashSoon and
            // flashed.
            if (Guidance.flashNotice(controller.flashSoon, controller.flashed)) {
                OnColour { Text(stringResource(R.string.verify_flash_notice), color = Color.White,
                    style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center) }
            }

            Spacer(Modifier.height(8.dp))
            // Cancel stays on screen through every phase of the capture.
            OnColour { TextButton(onClick = controller::cancel) {
                Text(stringResource(R.string.verify_cancel), color = Color.White)
            } }
        }
    }
}

/**
 * Binds the camera to the current lifecycle ahead of capture, unless it is already bound.
 */
@Composable
private fun WarmCamera(controller: VerifyController, capture: CameraCapture) {
    // Binds with a null view, so no preview is attached yet; an existing binding is left as it is.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        if (!capture.isBound) capture.bind(lifecycleOwner, null, controller)
        // On dispose only the controller's cameraWarmed flag is reset; the binding itself is not
        // released here.
        onDispose { controller.cameraWarmed = false }
    }
}

/** A button that expands or collapses the privacy note about the pictures taken. */
@Composable
private fun PicturesNote() {
    // rememberSaveable keeps the note open or closed across a configuration change.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { open = !open }) {
        Text(stringResource(R.string.verify_why))
    }
    if (open) {
        Text(stringResource(R.string.verify_intro_privacy, brandName()), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Exhaustive over Gesture, so a new sign fails to compile until it has a line; used by the capture
 * screen and by GesturePrompt.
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
    // Shown whenever controller.waitingHandoff is set. onDismissRequest does nothing, so back or a
    // tap outside leaves it open until a button is used. The switch button appears only when
    // maySwitchToWaitingHandoff is true; otherwise dismiss is the only button.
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

// Content of the verify screen for the loading, intro, handoff-done and fee-confirmation states.
@Composable
fun VerifyScreen(controller: VerifyController) {
    // Unlike Page, this Column fills only the width and adds no insets and no spacing between
    // items; the caller wraps it in a Box with safeDrawingPadding.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp)) {
        when (val s = controller.state) {
            // While the hand-off loads there is a spinner under the title, with cancel available.
            State.HandoffLoading -> {
                Text(stringResource(R.string.verify_handoff_title),
                    style = MaterialTheme.typography.headlineSmall)
                CircularProgressIndicator()
                CancelButton(controller)
            }
            is State.HandoffIntro -> {
                Text(stringResource(R.string.verify_handoff_title),
                    style = MaterialTheme.typography.headlineSmall)
                // The purpose line says what the hand-off is for and, for recover and cancel,
                // whose account it is.
                Text(handoffPurposeLine(s.purpose),
                    style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.verify_handoff_not_you),
                    style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.verify_handoff_body, appName()),
                    style = MaterialTheme.typography.bodyLarge)
                CheckIntro()
                // Same height and call as StartButton, with the hand-off's own label.
                Button(
                    onClick = { controller.begin() },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                ) { Text(stringResource(R.string.verify_handoff_start)) }
                PicturesNote()
                CancelButton(controller)
            }
            is State.HandoffDone -> {
                val activity = LocalActivity.current
                // passed picks between the done and the back wording, for both the title and the
                // body.
                Text(stringResource(if (s.passed) R.string.verify_handoff_done_title
                    else R.string.verify_handoff_back_title),
                    style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(if (s.passed) R.string.verify_handoff_done_body
                    else R.string.verify_handoff_back_body),
                    style = MaterialTheme.typography.bodyLarge)
                // Cancels the check here, then moves the whole task to the background, the same
                // pair of calls as back's LEAVE_HANDOFF.
                Button(onClick = { controller.cancel(); activity?.moveTaskToBack(true) }) {
                    Text(stringResource(R.string.verify_handoff_done_inapp))
                }
            }
            is State.ConfirmFee -> {
                Text(stringResource(R.string.renew_fee_title), style = MaterialTheme.typography.headlineSmall)
                // feeBonn is converted to ULong for tokenAmount; the body also takes the token and
                // brand names.
                Text(stringResource(R.string.renew_fee_body, tokenAmount(s.feeBonn.toULong()), tokenName(), brandName()),
                    style = MaterialTheme.typography.bodyLarge)
                // Accepting calls confirmFee(); declining is the shared cancel below.
                Button(onClick = { controller.confirmFee() }) {
                    Text(stringResource(R.string.renew_fee_accept))
                }
                CancelButton(controller)
            }
            // The other states have their own screens in VerifyScreen(controller, capture).
            else -> Unit
        }
    }
}

/**
 * The whole check, one view per [VerifyController.State]. Capturing fills the screen over the
 * camera; every other state is a scrolling [Page]. Back goes through [CheckBack], and a handoff
 * that arrives meanwhile is offered by [WaitingHandoffNote].
 */
@Composable
fun VerifyScreen(controller: VerifyController, capture: CameraCapture) {
    // CheckBack runs first in every state, so one back handler covers Capturing, the hand-off
    // states and every page.
    CheckBack(controller)
    // The hand-off dialog can appear over any state, Capturing included.
    if (controller.waitingHandoff != null) WaitingHandoffNote(controller)
    when (val state = controller.state) {
        State.Capturing -> Capturing(controller, capture)
        // These four states are drawn by the one-argument VerifyScreen, which applies no insets
        // itself; the Box supplies safeDrawingPadding.
        State.HandoffLoading, is State.HandoffIntro, is State.HandoffDone, is State.ConfirmFee ->
            Box(Modifier.fillMaxSize().safeDrawingPadding()) { VerifyScreen(controller) }
        else -> Page {
            when (state) {
                is State.Intro -> IntroScreen(state, controller)
                State.NoCamera -> noCameraStep(controller)
                is State.ChooseUsername -> ChooseUsernameScreen(state, controller)
                is State.ClaimUsername -> ClaimUsernameScreen(state, controller)
                is State.RecoverWhich -> RecoverScreen(state, controller)
                is State.ChoosePassword -> passwordStep(controller, state)
                // Checking and Binding share the heading-and-bar layout; only the title differs.
                State.Checking -> Working(R.string.verify_checking)
                State.Binding -> Working(R.string.verify_binding)
                is State.Passed -> PassedStep(state, controller)
                is State.Donate -> donationStep(controller, state)
                is State.OneMore -> oneMoreStep(state, controller)
                is State.Failed -> FailedStep(state, controller)
                // The three ended states share Ended; the held-elsewhere body goes through
                // named(), while the other two are plain string resources.
                State.TryLater -> Ended(R.string.verify_try_later_title, stringResource(R.string.verify_try_later_body), controller)
                State.OutOfTries -> Ended(R.string.verify_out_of_tries_title, stringResource(R.string.verify_out_of_tries_body), controller)
                State.HeldElsewhere -> Ended(R.string.verify_held_elsewhere_title, named(R.string.verify_held_elsewhere_body), controller)
                is State.Unavailable -> VerifyScreenBody(state, controller)
                // Idle shows nothing; the rest are drawn above.
                else -> Unit
            }
        }
    }
}

/** The stream has ended or the pass is being written: a heading over a running bar. */
@Composable
private fun Working(title: Int) {
    // The bar is indeterminate, since LinearProgressIndicator is given no progress value.
    Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

/** The check passed: what was written, and the way out through [VerifyController.done]. */
@Composable
private fun PassedStep(state: State.Passed, controller: VerifyController) {
    // The colours are read here because Canvas's draw block is not composable; the tick uses
    // primary with onPrimary ink.
    val tick = MaterialTheme.colorScheme.primary
    val ink = MaterialTheme.colorScheme.onPrimary
    Canvas(Modifier.size(72.dp)) { drawSuccessTick(tick, ink) }
    Text(stringResource(R.string.verify_passed_title), style = MaterialTheme.typography.headlineSmall)
    // There are four bodies: outcome picks enrolled or renewed wording, and landed picks final or
    // pending, e.g. RENEWED with landed false gives renew_passed_pending.
    Text(
        stringResource(
            when (state.outcome) {
                VerifyController.Outcome.ENROLLED ->
                    if (state.landed) R.string.verify_passed_body else R.string.verify_passed_pending
                VerifyController.Outcome.RENEWED ->
                    if (state.landed) R.string.renew_passed_body else R.string.renew_passed_pending
            },
        ),
        style = MaterialTheme.typography.bodyLarge,
    )
    // The username and identity lines each show only when present; the identity is in monospace.
    state.account?.username?.let {
        Text(stringResource(R.string.verify_passed_username, it), style = MaterialTheme.typography.bodyMedium)
    }
    state.identity?.let {
        Text(stringResource(R.string.verify_passed_card_label), style = MaterialTheme.typography.labelMedium)
        Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
    // Only a password that was given and could not be stored is mentioned.
    if (state.account?.passwordOpens == false) {
        // The test is == false, so a missing account or a null passwordOpens shows no warning.
        Text(
            stringResource(R.string.verify_passed_password_not_stored),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // done() is the only way out on this step; no cancel is offered.
    Button(onClick = { controller.done() }) { Text(stringResource(R.string.verify_done_button)) }
}

/**
 * A failed attempt: the advice for it, or the neutral words when the failure blames no one, and
 * how many of the day's tries are used. While the verdict is still settling there is no retry.
 */
@Composable
private fun FailedStep(state: State.Failed, controller: VerifyController) {
    // The copy is looked up from state.advice even when the neutral wording replaces it below.
    val copy = FailureCopy.of(state.advice)
    // neutral swaps both the title and the line for the generic failure wording, so no advice is
    // shown.
    Text(
        if (state.neutral) stringResource(R.string.verify_failed_title) else resolve(copy.title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        if (state.neutral) stringResource(R.string.verify_failed_neutral) else resolve(copy.line),
        style = MaterialTheme.typography.bodyLarge,
    )
    // TRIES_PER_DAY chooses the plural form and fills the second argument, with attempts in the
    // first; e.g. attempts 2 fills the first slot, while the word form follows the daily limit,
    // not attempts.
    Text(
        pluralStringResource(
            R.plurals.verify_failed_attempts,
            VerifyController.TRIES_PER_DAY,
            state.attempts,
            VerifyController.TRIES_PER_DAY,
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // While settling, an indeterminate bar replaces retry, so no new attempt starts before the
    // verdict; cancel stays available.
    if (state.settling) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    } else {
        Button(onClick = { controller.retry() }) { Text(stringResource(R.string.verify_retry_button)) }
    }
    CancelButton(controller)
}

/** A check that can't go on here: why, and the way out. */
@Composable
private fun Ended(title: Int, body: String, controller: VerifyController) {
    // title is a resource id while body is an already resolved string, so callers can pass either
    // plain or named() text.
    Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
    Body(body)
    // The only button calls cancel(), labelled as done.
    Button(onClick = { controller.cancel() }) { Text(stringResource(R.string.verify_done)) }
}

/** Body copy of the check's pages and dialogs. */
@Composable
private fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}

/**
 * How far the check has come: one dot per sign asked, filled once it was made, then the colours,
 * ticked once the flash has run. Drawn in white, over the camera.
 */
@Composable
private fun CheckProgress(asked: Int, answered: Int, flashed: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // One dot per prompt asked, filled while index < answered, e.g. asked 3 and answered 1
        // gives one filled and two outlined dots; answered above asked simply fills them all.
        repeat(asked) { index ->
            Canvas(Modifier.size(12.dp)) {
                if (index < answered) drawCircle(Color.White) else drawCircle(Color.White, style = Stroke(2.dp.toPx()))
            }
        }
        // The colours label gains a check mark and full white once flashed; before that it is 60%
        // opaque.
        Text(
            stringResource(R.string.verify_progress_colours) + if (flashed) " \u2713" else "",
            color = if (flashed) Color.White else Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The sign the server asks for, drawn and named; once [accepted], a tick over the drawing and
 * the word that it was seen. Keyed on [serial], so each new prompt starts fresh even when it
 * asks for the same sign again.
 */
@Composable
private fun GesturePrompt(prompt: ServerMessage.Prompt, serial: Int, accepted: Boolean) {
    key(serial) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Canvas(Modifier.size(96.dp)) {
                drawGestureSign(prompt.gesture, Color.White)
                // The green tick is drawn over the sign, which stays visible beneath it.
                if (accepted) drawAcceptedTick(FRAMED, Color.White)
            }
            // Once accepted, the sign's name gives way to the accepted wording.
            Text(
                stringResource(if (accepted) R.string.verify_gesture_accepted else gestureText(prompt.gesture)),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Green for framed or seen parts of the guide and for the accepted tick.
 */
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
    // Keyed on the view, so each new PreviewView reruns it; disposing only hides the preview and
    // leaves the camera bound for the next view.
    DisposableEffect(view) {
        if (capture.isBound) {
            capture.showPreview(view)
        } else {
            capture.bind(owner, view, controller)
        }
        onDispose { capture.hidePreview() }
    }
    OnColour {
        // promptSerial keys GesturePrompt, so a repeated sign still starts as a fresh prompt.
        GesturePrompt(prompt, controller.promptSerial, controller.promptAccepted)
    }
}

/**
 * Wraps each item on its own, so the capture screen shows a column of separate pills rather than
 * one panel.
 */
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
    // In high-five mode the oval turns green only when the face is in view and seenFace is true,
    // with null counting as not seen; in face mode it is green once framed and light grey before.
    val oval = when {
        highFive -> if (faceInView && seenFace == true) FRAMED else Color.White
        framed -> FRAMED
        else -> Color.LightGray
    }
    // The palm follows seenHand the same way, with null as not seen, and is drawn only in
    // high-five mode.
    val palm = if (seenHand == true) FRAMED else Color.White
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The stroke width scales with the box but never drops below 2dp, e.g. a 300px smaller
        // side gives 3.6px, which is raised to 4px at density 2.
        val stroke = maxOf(size.minDimension * 0.012f, 2.dp.toPx())
        if (highFive) {
            drawHighFiveGuide(oval, palm, stroke)
        } else {
            drawFaceOval(oval, strokeWidth = stroke)
        }
    }
}
