package raltevio.wallet.verify

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import raltevio.wallet.BackRouting
import raltevio.wallet.R
import raltevio.wallet.named
import raltevio.wallet.verify.VerifyController.Problem
import raltevio.wallet.verify.VerifyController.State

/** The unavailable state shows the specific reason, a retry where it can help, and a cancel. */
@Composable
private fun VerifyScreenBody(state: State, controller: VerifyController) {
    Text(stringResource(R.string.verify_failed_title), style = MaterialTheme.typography.headlineSmall)
    // Only called in the unavailable state; any other state makes this cast throw
    // ClassCastException.
    val unavailable = state as State.Unavailable
    Text(
        named(
            when (unavailable.kind) {
                Problem.OFFLINE -> R.string.verify_offline
                Problem.SERVER -> R.string.verify_server
                Problem.OUTDATED -> R.string.verify_outdated
                Problem.EXPIRED -> R.string.verify_expired
                Problem.SIGNUP_ENDED -> R.string.verify_signup_ended
                Problem.NOT_THE_TRANSACTION -> R.string.verify_not_the_transaction
                // This case shares its wording with account recovery.
                Problem.NO_ACCOUNT -> R.string.recover_no_account
                Problem.SIGN_IN -> R.string.verify_sign_in_refused
                Problem.CAMERA -> R.string.verify_camera_failed
            },
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The reason code appears only when one exists, in monospace so it can be read out exactly.
    unavailable.reason?.let {
        Text(
            stringResource(R.string.verify_reason_code, it),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Retrying cannot change an outdated app or a missing account, so those two get only the
    // cancel.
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
    val activity = LocalActivity.current
    var confirming by remember { mutableStateOf(false) }
    val routing = BackRouting.check(controller.state)
    // Back is intercepted only outside Idle, so while idle the system handles it.
    val coming = controller.state != State.Idle
    BackHandler(enabled = coming) {
        // `when` keeps the list exhaustive at compile time, so a new outcome cannot be silently
        // ignored on back.
        when (routing) {
            BackRouting.Check.STAY -> Unit
            // Cancels and sends the task to the background.
            BackRouting.Check.LEAVE_HANDOFF -> {
                controller.cancel()
                // With no current activity, the check is still cancelled but the task stays in
                // front.
                activity?.moveTaskToBack(true)
            }
            // Nothing is cancelled here; the dialog's confirm button does that.
            BackRouting.Check.ASK_STOP -> confirming = true
            BackRouting.Check.DONE -> controller.done()
            BackRouting.Check.SKIP_DONATION -> controller.skipDonation()
            BackRouting.Check.CANCEL -> controller.cancel()
        }
    }
    // Checking the routing again hides the dialog once the state no longer asks to stop, even if
    // `confirming` is still true.
    if (confirming && routing == BackRouting.Check.ASK_STOP) {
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
        Purpose.ENROLL -> R.string.verify_intro_title
        Purpose.VERIFY -> R.string.renew_title
        Purpose.RECOVER -> R.string.recover_title
        Purpose.CANCEL_ROTATION -> R.string.cancel_check_title
    }

/** A line by resource, with its argument resources resolved first. */
@Composable
private fun resolve(line: FailureCopy.Line): String =
    stringResource(line.res, *line.args.map { stringResource(it) }.toTypedArray())

@Composable
private fun Page(content: @Composable () -> Unit) {
    // Insets are applied before the scroll, so the scrolling area stays clear of system bars, and
    // the 24dp padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}
