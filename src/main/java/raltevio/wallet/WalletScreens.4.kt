package raltevio.wallet

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import raltevio.wallet.net.NetworkConfig
import raltevio.wallet.vault.AccountKind

@Composable
private fun ReadyToVerifyScreen(
    controller: UnlockController,
    verify: UnlockController.Screen.ReadyToVerify,
) {
    Text(
        text = stringResource(R.string.create_ready_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.create_ready_body, verify.username),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = stringResource(R.string.set_up_address_label),
        style = MaterialTheme.typography.bodySmall,
    )
    // The address uses a monospace font so it is easier to compare character by character.
    Text(
        text = verify.address,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    // The extra Ledger note appears only for accounts created with a Ledger.
    if (verify.method == UnlockController.CreateMethod.LEDGER) {
        Text(
            text = stringResource(R.string.create_ready_ledger),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The primary button, labelled as "not yet", starts the account check. Both buttons are
    // disabled while the controller is busy, so a second tap cannot overlap a running check or
    // cancel.
    Button(onClick = { controller.startAccountCheck() }, enabled = !controller.busy) {
        txt(R.string.create_not_yet)
    }
    TextButton(onClick = { controller.cancelDoor() }, enabled = !controller.busy) {
        txt(R.string.common_back)
    }
}

@Composable
private fun RemoveAccountScreen(
    controller: UnlockController,
    account: UnlockController.Screen.RemoveAccount,
    config: NetworkConfig,
) {
    Text(
        text = stringResource(
            if (account.replacing) R.string.remove_account_replace_title else R.string.remove_account_title,
        ),
        style = MaterialTheme.typography.headlineSmall,
    )
    // This when has no else branch, so any new AccountKind value must get its own removal message
    // here before it compiles.
    Text(
        text = when (account.kind) {
            AccountKind.PASSWORD -> stringResource(R.string.remove_account_password)
            AccountKind.SEED -> stringResource(R.string.remove_account_seed)
            AccountKind.LEDGER -> stringResource(R.string.remove_account_ledger)
            AccountKind.UNKNOWN -> stringResource(R.string.remove_account_unknown)
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // The scope line names the network from config.
    Text(
        text = stringResource(R.string.remove_account_scope, networkName(config.network)),
        style = MaterialTheme.typography.bodySmall,
    )
    Button(onClick = { controller.confirmRemoveAccount() }, enabled = !controller.busy) {
        txt(R.string.remove_account_action)
    }
    TextButton(onClick = { controller.keepAccount() }, enabled = !controller.busy) {
        txt(R.string.remove_account_keep)
    }
}
