package raltevio.wallet.verify

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import raltevio.wallet.R
import raltevio.wallet.UsernameForm
import raltevio.wallet.UsernameProblem
import raltevio.wallet.brandName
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
    // The same invalid message is shown in both username and address modes.
    if (state.invalid) {
        Text(
            stringResource(R.string.recover_which_invalid),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The field trims every edit, so input made only of spaces stays empty and never enables
    // Continue.
    Button(
        onClick = {
            if (state.byAddress) controller.recoverCard(input) else controller.recoverUsername(input)
        },
        enabled = input.isNotEmpty(),
    ) { Text(stringResource(R.string.recover_which_continue)) }
    // Flipping byAddress also clears the field, because the input is keyed on it.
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
 * Enrolment step where the user picks a username, with availability checked through
 * usernameLookup.
 */
@Composable
internal fun ChooseUsernameScreen(state: State.ChooseUsername, controller: VerifyController) {
    UsernameForm(
        title = stringResource(R.string.enrol_username_title),
        body = stringResource(R.string.enrol_username_body),
        problem = when {
            // Only one problem is shown at a time, so a taken name wins over an invalid one, and
            // both win over being offline.
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.offline -> UsernameProblem.OFFLINE
            else -> null
        },
        taken = state.taken,
        busy = state.checking,
        submit = stringResource(R.string.username_continue_button),
        onSubmit = controller::chooseUsername,
        lookup = controller.usernameLookup,
    )
    CancelButton(controller)
}

/**
 * Step offering to claim a username, either required or optional according to state.required.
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
            // Same precedence as when choosing a name: a taken name is reported before an invalid
            // one, and either before a failed claim.
            state.taken != null -> UsernameProblem.TAKEN
            state.invalid -> UsernameProblem.INVALID
            state.failed -> UsernameProblem.FAILED
            else -> null
        },
        taken = state.taken,
        busy = state.working,
        submit = stringResource(R.string.claim_username_button),
        onSubmit = controller::claimUsername,
        lookup = controller.usernameLookup,
    )
    // Skipping is offered only when a name is not required.
    if (!state.required) {
        // Disabled while a claim is in progress, so the user cannot skip while a claim is still
        // being processed.
        TextButton(onClick = controller::skipUsername, enabled = !state.working) {
            Text(stringResource(R.string.claim_username_skip))
        }
    }
    Text(
        stringResource(R.string.account_keep_open),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Opening step of the check; the title and body follow the purpose, and the rest is the same for
 * all purposes.
 */
@Composable
internal fun IntroScreen(state: State.Intro, controller: VerifyController) {
    Text(stringResource(introTitle(state.purpose)), style = MaterialTheme.typography.headlineSmall)
    when (state.purpose) {
        Purpose.VERIFY -> Text(
            stringResource(R.string.renew_intro_body),
            style = MaterialTheme.typography.bodyLarge,
        )
        Purpose.RECOVER -> Text(
            stringResource(R.string.recover_intro_body),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Enrolment shows no body text; only the title and the shared check intro below.
        Purpose.ENROLL -> Unit
        Purpose.CANCEL_ROTATION -> Text(
            stringResource(R.string.cancel_check_intro_body),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    CheckIntro()
    StartButton(controller)
    PicturesNote()
    CancelButton(controller)
}
