package raltevio.wallet.verify

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import raltevio.wallet.R
import raltevio.wallet.appName
import raltevio.wallet.credentialEntry

/**
 * Password step: a new password and its confirmation, submitted to the
 * controller from the keyboard's Done action or the button.
 */
@Composable
private fun passwordStep(controller: VerifyController, state: VerifyController.State) {
    // Plain remember keeps both fields only while this step stays in composition, so a
    // configuration change or a return to this step starts them empty.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    Text(
        stringResource(R.string.recover_password_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.recover_password_body),
        style = MaterialTheme.typography.bodyMedium,
    )
    // contentType NewPassword marks both fields for autofill as a new password.
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text(stringResource(R.string.recover_password_label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Next,
        ),
        modifier = credentialEntry(Modifier.fillMaxWidth()).semantics {
            contentType = ContentType.NewPassword
        },
    )
    OutlinedTextField(
        value = confirm,
        onValueChange = { confirm = it },
        label = { Text(stringResource(R.string.recover_password_confirm_label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = {
            controller.submitPassword(password, confirm)
        }),
        modifier = credentialEntry(Modifier.fillMaxWidth()).semantics {
            contentType = ContentType.NewPassword
        },
    )

    (state as VerifyController.State.ChoosePassword).problem?.let { problem ->
        Text(
            when (problem) {
                // The first 8 selects the plural form and the second fills the placeholder, so
                // both must change together.
                VerifyController.PasswordProblem.TOO_SHORT ->
                    pluralStringResource(R.plurals.recover_password_short, 8, 8)
                VerifyController.PasswordProblem.MISMATCH ->
                    stringResource(R.string.recover_password_mismatch)
            },
            color = MaterialTheme.colorScheme.error,
        )
    }

    // The button and the Done key both pass the current text of both fields, so the controller
    // alone decides whether they pass.
    Button(onClick = {
        controller.submitPassword(password, confirm)
    }) { Text(stringResource(R.string.recover_password_submit)) }

    CancelButton(controller)
}

@Composable
private fun noCameraStep(controller: VerifyController) {
    Text(
        stringResource(R.string.verify_no_camera_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.verify_no_camera_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Retry calls begin() again, so any check it makes on the camera runs once more.
    Button(onClick = {
        controller.begin()
    }) { Text(stringResource(R.string.verify_no_camera_retry)) }
    CancelButton(controller)
}

@Composable
private fun oneMoreStep(
    state: VerifyController.State,
    controller: VerifyController,
) {
    Text(
        stringResource(R.string.verify_one_more_title),
        style = MaterialTheme.typography.headlineSmall,
    )

    // The cast throws ClassCastException unless the caller shows this step only for the OneMore
    // state.
    val checks = state as VerifyController.State.OneMore
    // The needed count both picks the plural form and fills its number, while captures fills the
    // body's first argument.
    Text(
        stringResource(
            R.string.verify_one_more_body,
            checks.captures,
            pluralStringResource(
                R.plurals.verify_signup_checks,
                checks.needed,
                checks.needed,
            ),
        ),
        style = MaterialTheme.typography.bodyLarge,
    )

    Button(onClick = {
        controller.nextCapture()
    }) { Text(stringResource(R.string.verify_one_more_next)) }

    CancelButton(controller)
}

@Composable
private fun donationStep(controller: VerifyController, state: VerifyController.State) {
    // The cast throws ClassCastException unless the caller shows this step only for the Donate
    // state.
    DonationPrompt(
        controller = controller,
        state = state as VerifyController.State.Donate,
    )
}
