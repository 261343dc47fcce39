package raltevio.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Biometric unlock setting: when enabled, offers to turn it off; otherwise,
 * if the device has usable biometrics, asks for the PIN to enable it.
 */
@Composable
fun BiometricSetting(
    controller: UnlockController,
    enabled: Boolean,
) {
    // Already enrolled: say so, and offer to turn it off.
    if (enabled) {
        Text(
            stringResource(R.string.unlocked_biometric_on),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
            onClick = remember(controller) { { controller.disableBiometric() } },
            enabled = !controller.busy,
        ) {
            Text(stringResource(R.string.biometric_disable))
        }
        // Returning here keeps the PIN offer hidden while biometric unlock is on.
        return
    }

    // No usable biometric on this device: say nothing and offer
    // nothing.
    if (!remember { controller.biometricsAvailable() }) return

    // This state is dropped once enabled turns true and the early return skips it, so a later
    // offer starts with an empty PIN.
    var pin by remember { mutableStateOf("") }
    Text(
        stringResource(R.string.unlocked_biometric_offer),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The same check gates both the Done key and the button, so the keyboard cannot submit a PIN
    // that the button would refuse.
    val canEnable = SubmitRules.enableBiometric(controller.busy, pin)
    // canEnable is a plain Boolean captured by value, so onDone is re-remembered when it changes.
    // The pin read inside the lambdas goes through the state delegate at call time, so keying
    // those on controller alone never submits an old PIN.
    PinField(
        value = pin,
        onChange = remember { { pin = it } },
        labelId = R.string.pin_label,
        enabled = !controller.busy,
        onDone = remember(canEnable, controller) { { if (canEnable) controller.enableBiometric(pin) } },
    )
    TextButton(
        onClick = remember(controller) { { controller.enableBiometric(pin) } },
        enabled = canEnable,
    ) {
        Text(stringResource(R.string.biometric_enable))
    }
}

/**
 * A PIN entry: password-masked and requesting a *numeric* keypad.
 *
 * The keyboard shows Done when [onDone] is given, Next otherwise.
 */
@Composable
fun PinField(
    value: String,
    onChange: (String) -> Unit,
    labelId: Int,
    enabled: Boolean,
    onDone: (() -> Unit)? = null,
) {
    // NumberPassword is only a keypad hint. onChange can still receive non-digit text, for example
    // from paste. With Next and no onNext handler, the default focus move applies.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().credentialEntry(),
        enabled = enabled,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        label = { Text(stringResource(labelId)) },
    )
}


/**
 * A masked password entry that tags itself with the given autofill
 * [ContentType]. The keyboard shows Done when [onDone] is given, Next
 * otherwise.
 */
@Composable
private fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    labelId: Int,
    enabled: Boolean,
    type: ContentType,
    onDone: (() -> Unit)? = null,
) {
    // Unlike PinField, this field tags its autofill content type.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .credentialEntry()
            .semantics(mergeDescendants = false) { contentType = type },
        enabled = enabled,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        // Keep autocorrect from learning the password.
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        label = { Text(stringResource(labelId)) },
    )
}
