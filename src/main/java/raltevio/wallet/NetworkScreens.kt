/*
 * Composables that show which network the wallet targets and let the user switch to the other one.
 * networkName turns a Network into its display string and is used for both names in
 * NetworkSetting. NetworkBanner depends only on the config's test-network check. NetworkSetting
 * reads a NetworkToggle: its active and other entries, its refusal and failure fields, and
 * switchToOther, which is the only action it calls. A local confirming flag sits between the
 * switch button and that call, so a switch always passes through the dialog first.
 */
package raltevio.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.net.Network
import raltevio.wallet.net.NetworkConfig

/** Display name for a network. */
@Composable
fun networkName(network: Network): String =
    stringResource(
        when (network) {
            // The when has no else branch, so adding a Network value stops compilation until it is
            // given a name here.
            Network.DEVNET -> R.string.network_name_devnet
            Network.MAINNET -> R.string.network_name_mainnet
        }
    )

/**
 * Full-width banner marking a test network. Draws nothing unless [config] is a test
 * network; pads itself for the top and horizontal safe-drawing insets.
 */
@Composable
fun NetworkBanner(config: NetworkConfig) {
    // Returning before emitting anything means the banner takes no space at all on non-test
    // networks.
    if (!config.isTestNetwork()) return
    Text(
        text = stringResource(R.string.network_devnet_banner),
        modifier =
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.tertiaryContainer)
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                )
                .padding(horizontal = 16.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Settings entry for switching to the other network. Shows the active network, a
 * switch button (disabled while [busy]), any refusal or failure of a previous switch,
 * and a confirmation dialog before the switch is made.
 */
@Composable
fun NetworkSetting(network: NetworkToggle, busy: Boolean) {
    // rememberSaveable keeps an open dialog open across configuration changes such as rotation.
    var confirming by rememberSaveable { mutableStateOf(false) }
    // Both names are resolved once per composition and reused by the messages and the dialog
    // below.
    val activeName = networkName(network.active.network)
    val otherName = networkName(network.other.network)

    Text(stringResource(R.string.network_setting_title), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.network_current, activeName),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The button only opens the dialog, and the switch itself runs on confirm.
    TextButton(onClick = { confirming = true }, enabled = !busy) {
        Text(stringResource(R.string.network_switch_button, otherName))
    }
    // The refusal and failure messages are independent, so both can appear at once.
    if (network.refusedWhileMoving) {
        Text(
            stringResource(R.string.network_switch_moving, activeName),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // A null failure shows nothing; otherwise the message is the first format argument and the
    // active name the second.
    network.failure?.let { message ->
        Text(
            stringResource(R.string.network_switch_failed, message, activeName),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Dismiss, cancel and confirm all clear the flag, and confirm clears it before calling
    // switchToOther.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    network.switchToOther()
                }) { Text(stringResource(R.string.network_switch_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.network_switch_dialog_title, otherName)) },
            text = {
                var body = stringResource(R.string.network_switch_dialog_body, otherName)
                if (!network.other.launched) {
                    // The notice is added after a blank line only when the other network is not
                    // launched.
                    body += "\n\n" +
                        stringResource(R.string.network_switch_not_launched, otherName, brandName())
                }
                Text(body)
            },
        )
    }
}
