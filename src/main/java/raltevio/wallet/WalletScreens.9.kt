package raltevio.wallet

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay

@Composable
private fun ChoosePinScreen(controller: UnlockController, canSkipBiometric: Boolean) {
    val entry = rememberSaveable { mutableStateOf("") }
    val confirm = rememberSaveable { mutableStateOf("") }
    // The mismatch warning waits until the confirm field has been edited, so it does not show
    // while the user is still typing the first PIN.
    val confirmTouched = rememberSaveable { mutableStateOf(false) }
    // When biometric can be offered, the checkbox starts ticked.
    val wantsBiometric = rememberSaveable { mutableStateOf(canSkipBiometric) }
    val mismatch = confirmTouched.value && confirm.value != entry.value

    Text(stringResource(R.string.pin_set_title), style = MaterialTheme.typography.headlineSmall)
    PinField(
        value = entry.value,
        onValueChange = { entry.value = it },
        labelRes = R.string.pin_label,
        enabled = !controller.busy,
    )
    PinField(
        value = confirm.value,
        onValueChange = {
            confirm.value = it
            confirmTouched.value = true
        },
        labelRes = R.string.pin_confirm_label,
        enabled = !controller.busy,
    )
    if (mismatch) {
        Text(stringResource(R.string.pin_mismatch), color = MaterialTheme.colorScheme.error)
    }
    val canSubmit = SubmitRules.choosePin(entry.value, confirm.value, !controller.busy)
    // Biometric is requested only when it was both offered and still ticked.
    Button(
        onClick = { controller.finishWithPin(entry.value, wantsBiometric.value && canSkipBiometric) },
        enabled = canSubmit,
    ) {
        Text(stringResource(R.string.pin_continue))
    }


    if (canSkipBiometric) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = wantsBiometric.value,
                onCheckedChange = { wantsBiometric.value = it },
                enabled = !controller.busy,
            )
            Text(stringResource(R.string.biometric_opt_in))
        }
    }
}

/**
* Unlocking a wallet, and waiting out a lockout.
*
* While a lockout is running, the remaining time is refreshed every half second until it ends.
*/
@Composable
private fun LockScreen(controller: UnlockController, locked: UnlockController.Screen.Locked) {
    // Unlike the choose-PIN fields, this uses plain remember, so typed digits are not restored
    // after the activity is recreated.
    val pin = remember { mutableStateOf("") }

    // Keyed on the lockout end, so a new lockout starts a fresh countdown instead of keeping the
    // old remaining time.
    val remaining = remember(locked.lockedUntilMillis) { mutableLongStateOf(millisUntil(locked.lockedUntilMillis)) }
    // The effect restarts with the same key, so each lockout gets its own polling loop, and the
    // loop stops once the remaining time is no longer positive.
    LaunchedEffect(locked.lockedUntilMillis) {
        while (remaining.longValue > 0) {
            // Polling every 500 ms means the shown time, and when input is re-enabled, can trail
            // the real end by up to half a second.
            delay(500)
            remaining.longValue = millisUntil(locked.lockedUntilMillis)
        }
    }

    Text(stringResource(R.string.unlock_title), style = MaterialTheme.typography.headlineSmall)
    if (remaining.longValue > 0) {
        Text(
            stringResource(R.string.unlock_locked_out, waitText(remaining.longValue)),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    val canSubmit = SubmitRules.unlock(controller.busy, remaining.longValue, pin.value)
    PinField(
        value = pin.value,
        onValueChange = { pin.value = it },
        labelRes = R.string.pin_label,
        enabled = !controller.busy && remaining.longValue == 0L,
        onDone = {
            if (canSubmit) {
                controller.unlockWithPin(pin.value)
            }
        },
    )
    Button(onClick = { controller.unlockWithPin(pin.value) }, enabled = canSubmit) {
        Text(stringResource(R.string.unlock_button))
    }
    if (locked.biometricOffered) {
        TextButton(onClick = { controller.unlockWithBiometric() }, enabled = !controller.busy) {
            Text(stringResource(R.string.unlock_biometric))
        }
    }
}

/**
* The whole app's lock.
*
* When the device's screen lock can be asked for, this offers to unlock; otherwise it says why
* it cannot and offers to continue without a screen lock.
*/
@Composable
private fun PrivacyLockScreen(
    controller: UnlockController,
    locked: UnlockController.Screen.PrivacyLocked,
) {
    Text(
        stringResource(R.string.privacy_locked_title, appName()),
        style = MaterialTheme.typography.headlineSmall
    )
    when (locked.availability) {
        ScreenLock.Availability.AVAILABLE -> {
            Text(stringResource(R.string.privacy_locked_body), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { controller.unlockPrivacy() }, enabled = !controller.busy) {
                Text(stringResource(R.string.privacy_unlock))
            }
        }

        ScreenLock.Availability.NONE_SET, ScreenLock.Availability.UNAVAILABLE -> {
            // Both states share the continue button and differ only in the message.
            val message = when (locked.availability) {
                ScreenLock.Availability.NONE_SET -> R.string.privacy_no_screen_lock
                else -> R.string.privacy_screen_lock_unavailable
            }
            Text(stringResource(message, appName()), style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = { controller.continueWithoutScreenLock() },
                enabled = !controller.busy
            ) {
                Text(stringResource(R.string.privacy_continue_without_lock))
            }
        }
    }
}

/**
* The whole-app lock setting: tells whether the lock is on and offers a button that toggles it.
*/
@Composable
fun PrivacyLockSetting(controller: UnlockController, enabled: Boolean) {

    Text(
        text = if (enabled) stringResource(R.string.privacy_setting_on, appName())
        else stringResource(R.string.privacy_setting_off),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Sends the opposite of the current state, so each tap flips the lock.
    TextButton(onClick = { controller.setPrivacyLock(!enabled) }, enabled = !controller.busy) {
        Text(
            stringResource(
                if (enabled) R.string.privacy_turn_off else R.string.privacy_turn_on
            )
        )
    }
}
