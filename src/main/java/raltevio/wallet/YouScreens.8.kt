package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import raltevio.wallet.push.PushController
import raltevio.wallet.scan.CodeScanner
import raltevio.wallet.you.YouController

/**
 * Emits its items straight into the caller's layout with no container of its own, so the caller
 * decides how they stack.
 */
@Composable
fun GearScreen(shell: AppShell, controller: UnlockController, screen: UnlockController.Screen.Unlocked, push: PushController, notifications: NotificationPermission, network: NetworkToggle, scanner: CodeScanner, card: String?, you: YouController, onBack: () -> Unit) {
	// A header with a headline on the left and a back button on the right.
	Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
		Text(stringResource(R.string.gear_title), style = MaterialTheme.typography.headlineSmall)
		TextButton(onClick = onBack) {
			Text("←")
		}
	}
	Text(stringResource(R.string.unlocked_key_title), style = MaterialTheme.typography.titleMedium)
	Text(stringResource(if (screen.hardware) R.string.ledger_unlocked_key_body else R.string.unlocked_key_body), style = MaterialTheme.typography.bodyMedium)
	// Monospace gives every character of the address the same width.
	Text(screen.address, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))

	// A hardware key gets the privacy lock setting; a software key gets a lock button and the biometric setting.
	if (screen.hardware) PrivacyLockSetting(controller, screen.privacyLock) else {
		// Disabled while the controller is busy, like the other actions here, so it cannot start
		// during another operation.
		Button(onClick = { controller.lock() }, enabled = !controller.busy) { Text(stringResource(R.string.lock)) }

		HorizontalDivider()
		BiometricSetting(controller, screen.biometricEnabled)
	}

	HorizontalDivider()
	NetworkSetting(network, controller.busy)
	HorizontalDivider()

	// Alert settings are only shown when a card is present.
	if (card != null) {
		AlertsSection(notifications, push, controller.signingKey, screen.address, card, screen.hardware)
		HorizontalDivider()
	}

	// Opens the code scanner.
	TextButton(onClick = { scanner.start() }, enabled = !controller.busy) {
		Text(stringResource(R.string.backup_action))
	}
	HorizontalDivider()
	Text(stringResource(R.string.remove_account_section), style = MaterialTheme.typography.titleMedium)

	// Asks before removing this account only.
	TextButton(onClick = { controller.askRemoveAccount(false) }, enabled = !controller.busy) {
		Text(stringResource(R.string.delete_account))
	}

	// Asks before removing every account on this device.
	TextButton(onClick = { controller.askRemoveAccount(true) }, enabled = !controller.busy) {
		Text(stringResource(R.string.delete_all_accounts))
	}

	// The signer is read once into a local so the null check below holds for the DeleteAccount
	// call, which needs both a card and a signer.
	val currentKey = controller.signer
	if (card != null && currentKey != null) {
		HorizontalDivider()
		DeleteAccount(controller, currentKey, you)
	}
	HorizontalDivider()
	VersionLine(shell)
}
