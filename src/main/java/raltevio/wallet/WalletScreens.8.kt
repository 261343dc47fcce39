package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily

/**
 * Lets the user choose a PIN (entered twice) and, where the device supports it,
 * opt into biometrics as well.
 */
@Composable
private fun ChoosePinScreen(controller: UnlockController, pin: UnlockController.Screen.ChoosePin) {
    // Plain remember, so typed PINs are not restored after a configuration change, unlike the
    // biometrics choice.
    val newPin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Biometrics is opt-in convenience, default ON, only offered when the device has it.
    // Saved so the choice survives configuration changes.
    val withBiometrics = rememberSaveable { mutableStateOf(true) }
    // Checked once when this screen enters composition; a change in availability is not picked up
    // until it is recomposed from scratch.
    val hasBiometrics = remember { controller.biometricsAvailable() }
    // Six is also the count passed to the too-short plural below; change both together.
    val longEnough = newPin.value.length >= 6
    val match = newPin.value == confirm.value
    // Submission is gated only by SubmitRules; longEnough and match drive the hints alone.
    val canChoose = SubmitRules.choosePin(controller.busy, newPin.value, confirm.value)
    fun submit() {
        // The switch defaults to on even when the device lacks biometrics, so the hasBiometrics
        // check keeps that hidden default from enabling them.
        controller.choosePin(newPin.value, hasBiometrics && withBiometrics.value)
    }
    Text(stringResource(R.string.set_up_title), style = MaterialTheme.typography.headlineSmall)
    // The body text depends on which door led here.
    Text(
        when (pin.door) {
            // The when is used as a value, so adding a Door constant will not compile until it is
            // handled here.
            UnlockController.Door.NEW_ACCOUNT_PASSWORD,
            UnlockController.Door.RALTEVIO_LOGIN -> stringResource(R.string.set_up_body_signed_in, brandName())
            UnlockController.Door.NEW_ACCOUNT_SEED -> stringResource(R.string.set_up_body_new_wallet)
            UnlockController.Door.SEED_PHRASE -> stringResource(R.string.set_up_body_seed_phrase)
            UnlockController.Door.RECOVERY -> stringResource(R.string.set_up_body_recovered)
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // What is being secured: the wallet address, plus the identity address when
    // there is one.
    Text(stringResource(R.string.set_up_address_label), style = MaterialTheme.typography.bodySmall)
    Text(
        pin.address,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    pin.identityAddress?.let { identity ->
        Text(stringResource(R.string.set_up_card_label), style = MaterialTheme.typography.bodySmall)
        Text(
            identity,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
    PinField(
        value = newPin.value,
        onValueChange = { newPin.value = it },
        labelRes = R.string.pin_label,
        enabled = !controller.busy,
    )
    // The keyboard's done action uses the same gate as the button.
    PinField(
        value = confirm.value,
        onValueChange = { confirm.value = it },
        labelRes = R.string.pin_again_label,
        enabled = !controller.busy,
        onDone = { if (canChoose) submit() },
    )
    // Shows at most one hint, and nothing while the first field is empty; a too-short PIN takes
    // precedence over a mismatch.
    if (newPin.value.isNotEmpty() && !longEnough) Hint(
        pluralStringResource(R.plurals.pin_too_short, 6, 6),
    )
    else if (confirm.value.isNotEmpty() && !match) Hint(stringResource(R.string.pin_mismatch))
    if (hasBiometrics) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(stringResource(R.string.set_up_also_biometric), style = MaterialTheme.typography.bodyLarge)
            Switch(
                checked = withBiometrics.value,
                onCheckedChange = { withBiometrics.value = it },
                enabled = !controller.busy,
            )
        }
    }
    Button(onClick = ::submit, enabled = canChoose) {
    }
    // New accounts and recoveries get no back button, only a short note.
    if (pin.door == UnlockController.Door.NEW_ACCOUNT_PASSWORD ||
        pin.door == UnlockController.Door.NEW_ACCOUNT_SEED ||
        pin.door == UnlockController.Door.RECOVERY
    ) {
        Text(
            stringResource(R.string.account_keep_open),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        TextButton(onClick = { controller.back() }, enabled = !controller.busy) {}
    }
}
