package raltevio.wallet

import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import raltevio.wallet.net.NetworkConfig

/**
 * First-run doors: create an account, log in, recover, or scan. Every door is
 * disabled while the controller is busy.
 */
@Composable
private fun DoorsScreen(
    controller: UnlockController,
    config: NetworkConfig,
    onRecover: () -> Unit,
    onScan: () -> Unit,
) {
    Text(
        stringResource(R.string.doors_title, brandName()),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(
            R.string.doors_body,
            networkName(config.network),
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    Button(
        onClick = controller::chooseCreateAccount,
        enabled = !controller.busy,
    ) {
        createAccountButtonText()
    }
    // The Log in screen offers a hardware door only when controller.hardwareAvailable is true, so
    // this text switches to the _no_ledger string otherwise and never describes a door that is not
    // shown.
    Text(
        stringResource(
            if (controller.hardwareAvailable) {
                R.string.doors_create_body
            } else {
                R.string.doors_create_body_no_ledger
            },
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    Button(
        onClick = controller::chooseLogIn,
        enabled = !controller.busy,
    ) {
        logInButtonText()
    }
    // Same switch as the create text, for the same reason.
    Text(
        stringResource(
            if (controller.hardwareAvailable) {
                R.string.doors_log_in_body
            } else {
                R.string.doors_log_in_body_no_ledger
            },
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    // Recover and scan are handed in by the caller rather than run by the controller, yet they
    // still wait on controller.busy like the other doors.
    TextButton(
        onClick = onRecover,
        enabled = !controller.busy,
    ) {
        recoverButtonText()
    }
    Text(
        stringResource(R.string.recover_door_body),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    TextButton(
        onClick = onScan,
        enabled = !controller.busy,
    ) {
        scanButtonText()
    }
    Text(
        stringResource(R.string.scan_body),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The "Log in" door: RALTEVIO Login, the seed phrase, and a hardware key when
 * one is available.
 */
@Composable
private fun LoginDoorsScreen(controller: UnlockController) {
    Text(stringResource(R.string.log_in_title), style = MaterialTheme.typography.headlineSmall)
    // Each choice is disabled while busy, so a second choice cannot start while one is still
    // running.
    Button(
        onClick = controller::chooseRaltevioLogin,
        enabled = !controller.busy,
    ) {
        raltevioLoginButtonText()
    }
    Text(
        stringResource(R.string.doors_raltevio_login_body),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    Button(
        onClick = controller::chooseSeedPhrase,
        enabled = !controller.busy,
    ) {
        seedPhraseButtonText()
    }
    Text(
        stringResource(R.string.doors_seed_phrase_body, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    // The divider sits inside the check, so no stray divider is left when the hardware door is
    // hidden.
    if (controller.hardwareAvailable) {
        HorizontalDivider()
        Button(
            onClick = controller::chooseHardware,
            enabled = !controller.busy,
        ) {
            hardwareButtonText()
        }
        Text(
            stringResource(R.string.doors_hardware_body),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    TextButton(
        onClick = controller::back,
        enabled = !controller.busy,
    ) {
        backButtonText()
    }
}

/** Asks a new account for its username, with a way back. */
@Composable
private fun CreateUsernameScreen(
    controller: UnlockController,
    username: UnlockController.Screen.ChooseUsername,
) {
    // The arguments are positional, so their order must follow UsernameForm's parameters.
    UsernameForm(
        stringResource(R.string.create_username_title),
        stringResource(R.string.create_username_body),
        username.problem,
        username.rejected,
        controller.busy,
        stringResource(R.string.username_continue_button),
        controller::chooseUsername,
        controller.usernameLookup,
    )
    // Going back is blocked while busy, so the screen cannot be left while a username is being
    // checked.
    TextButton(
        onClick = controller::back,
        enabled = !controller.busy,
    ) {
        backButtonText()
    }
}
