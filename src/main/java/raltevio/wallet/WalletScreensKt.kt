package raltevio.wallet

import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

@Composable
private fun CreatePasswordScreen(
    controller: UnlockController,
    password: UnlockController.Screen.CreatePassword,
) {
    // Both password fields use plain remember, so typed text is dropped when the screen is
    // recreated, unlike the saveable toggle below.
    var pass by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var showOtherWays by rememberSaveable { mutableStateOf(false) }

    Text(stringResource(R.string.create_password_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.create_password_form_body, password.username),
        style = MaterialTheme.typography.bodyMedium,
    )

    // Only the first field decides whether submitting is allowed; the confirmation is passed along
    // unchecked, and a mismatch comes back through password.problem.
    val enabled = SubmitRules.newPassword(controller.busy, pass)
    val submit = { controller.submitNewPassword(pass, again) }

    PasswordField(
        pass, { pass = it }, R.string.sign_in_password_label, !controller.busy,
        ContentType.NewPassword,
    )
    // Submitting from the keyboard only goes through once the form may be submitted.
    PasswordField(
        again, { again = it }, R.string.create_password_again_label, !controller.busy,
        ContentType.NewPassword, { if (enabled) submit() },
    )
    // With no problem set, no hint is shown.
    password.problem?.let { problem ->
        Hint(
            when (problem) {
                // The count is given twice: once to pick the plural form, once as the formatted
                // argument.
                UnlockController.PasswordProblem.TOO_SHORT ->
                    pluralStringResource(R.plurals.recover_password_short, 8, 8)
                UnlockController.PasswordProblem.MISMATCH ->
                    stringResource(R.string.recover_password_mismatch)
            },
        )
    }
    Button(submit, enabled = enabled) {
        Text(stringResource(R.string.sign_in_recover_unlock))
    }

    HorizontalDivider()
    TextButton(
        onClick = { showOtherWays = !showOtherWays },
        enabled = !controller.busy,
    ) {
        Text(stringResource(
            if (showOtherWays) {
                R.string.create_other_ways_hide
            } else {
                R.string.create_other_ways
            },
        ))
    }
    // The alternative methods stay hidden until toggled, and every control here is disabled while
    // the controller is busy.
    if (showOtherWays) {
        Button(
            onClick = { controller.chooseCreateMethod(UnlockController.CreateMethod.SEED) },
            enabled = !controller.busy,
        ) {
            Text(stringResource(R.string.create_choose_seed))
        }
        Text(stringResource(R.string.create_seed_body), style = MaterialTheme.typography.bodySmall)
        // The hardware option is offered only when hardwareAvailable is true.
        if (controller.hardwareAvailable) {
            Button(
                onClick = { controller.chooseCreateMethod(UnlockController.CreateMethod.LEDGER) },
                enabled = !controller.busy,
            ) {
                Text(stringResource(R.string.create_choose_ledger))
            }
            Text(
                stringResource(R.string.create_ledger_body),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    TextButton(
        onClick = { controller.back() },
        enabled = !controller.busy,
    ) {
        Text(stringResource(R.string.back))
    }
}
