package raltevio.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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

// Sign-in screen for the Raltevio login door, with its username and password fields.
@Composable
private fun RaltevioLoginScreen(
    controller: UnlockController,
    door: UnlockController.Screen.RaltevioLoginDoor,
) {
    // Seeded from the door's username, and seeded again when that changes.
    var username by rememberSaveable(door.username) { mutableStateOf(door.username) }
    // Held with plain remember rather than rememberSaveable, so the password is not written to
    // saved instance state and is cleared whenever this screen's state is recreated.
    var password by remember { mutableStateOf("") }
    // Recomputed on every recomposition; both the Done key and the Continue button use this same
    // gate.
    val canContinue = SubmitRules.signIn(
        busy = controller.busy,
        username = username,
        password = password,
    )

    Text(
        stringResource(R.string.sign_in_title, brandName()),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.sign_in_body),
        style = MaterialTheme.typography.bodyMedium,
    )

    // Stop the keyboard helping with capitals or correction; the principal is
    // whatever was typed, exactly.
    val plain = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Next,
    )

    OutlinedTextField(
        value = username,
        onValueChange = { username = it },
        modifier = Modifier
            .fillMaxWidth()
            .credentialEntry()
            .semantics { contentType = ContentType.Username },
        enabled = !controller.busy,
        label = { Text(stringResource(R.string.sign_in_username_label)) },
        singleLine = true,
        keyboardOptions = plain,
    )

    // Starts from the username field's options but switches to a password keyboard, and Done
    // replaces Next because this is the last field.
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier = Modifier
            .fillMaxWidth()
            .credentialEntry()
            .semantics { contentType = ContentType.Password },
        enabled = !controller.busy,
        label = { Text(stringResource(R.string.sign_in_password_label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = plain.copy(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                if (canContinue) controller.signIn(username, password)
            },
        ),
    )

    // The click does not check canContinue again; it relies on enabled to block taps while the
    // gate is false.
    Button(
        onClick = { controller.signIn(username, password) },
        enabled = canContinue,
    ) {
        Text(stringResource(R.string.sign_in_continue))
    }

    Text(
        stringResource(R.string.sign_in_no_passkey),
        style = MaterialTheme.typography.bodySmall,
    )

    // Disabled while busy, so leaving the screen cannot interleave with a sign-in that is still
    // running.
    TextButton(onClick = { controller.back() }, enabled = !controller.busy) {
        Text(stringResource(R.string.back))
    }
}
