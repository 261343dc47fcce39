package raltevio.wallet

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

/**
 * Seed-phrase import: the user enters a seed phrase, which is handed to
 * [UnlockController] for import. The import action is gated by [SubmitRules].
 */
@Composable
private fun SeedPhraseScreen(controller: UnlockController) {
    // Keep the screen out of screenshots and the recents preview while the
    // phrase may be visible; the flag is cleared when the composition leaves.
    val activity = LocalActivity.current
    // Keyed on the activity, so a new activity gets the flag and the previous one has it cleared.
    DisposableEffect(activity) {
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Held with remember, so the phrase is dropped when this composition leaves and is not
    // restored after a configuration change.
    var phrase by remember { mutableStateOf("") }
    // Recomputed on every recomposition from busy and the current phrase; the keyboard Done action
    // checks it too, because that action is not gated by the button's enabled state.
    val mayImport = SubmitRules.importPhrase(controller.busy, phrase)
    Text(
        text = stringResource(R.string.import_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.import_body),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Disabled while busy so the phrase cannot change during an import. Password keyboard type
    // with no capitalisation or autocorrect keeps the keyboard from altering the words.
    OutlinedTextField(
        value = phrase,
        onValueChange = { phrase = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !controller.busy,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        label = { Text(stringResource(R.string.import_phrase_label)) },
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        keyboardActions =
            KeyboardActions(onDone = { if (mayImport) controller.importSeedPhrase(phrase) }),
        singleLine = false,
        minLines = 3,
    )

    Button(
        enabled = mayImport,
        onClick = { controller.importSeedPhrase(phrase) },
    ) {
        Text(stringResource(R.string.import_button))
    }

    Text(
        text = stringResource(R.string.import_passphrase_note),
        style = MaterialTheme.typography.bodySmall,
    )

    TextButton(
        enabled = !controller.busy,
        onClick = { controller.back() },
    ) {
        Text(stringResource(R.string.import_back))
    }
}

/**
 * Seed-phrase import result: the address derived from the entered phrase and,
 * when one was found, the identity address, followed by the matching actions.
 */
@Composable
private fun SeedResultScreen(
    controller: UnlockController,
    result: UnlockController.Screen.SeedPhraseResult,
) {
    // A non-null identity address selects the found variant of every title, body and action below.
    val extra = result.identityAddress
    Text(
        text =
            stringResource(
                if (extra != null) R.string.import_found_title else R.string.import_none_title,
            ),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text =
            stringResource(
                if (extra != null) R.string.import_found_body else R.string.import_none_body,
            ),
        style = MaterialTheme.typography.bodyMedium,
    )
    if (extra != null) {
        Text(
            text = stringResource(R.string.import_found_card_label),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(text = extra, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
        // This note appears only when an identity address was found and the result is not the
        // primary authority.
        if (!result.isPrimaryAuthority) {
            Text(
                text = stringResource(R.string.import_found_extra),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The phrase's own account: label, address and, for a non-zero index, the
    // account index note.
    Text(text = stringResource(R.string.set_up_address_label), style = MaterialTheme.typography.bodySmall)
    Text(text = result.address, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
    // Index 0 shows no index note.
    if (result.accountIndex != 0) {
        Text(
            text = stringResource(R.string.import_account_index, result.accountIndex),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Creating an account is offered only when no identity address was found; both branches
    // continue through seedResultConfirmed.
    if (extra == null) {
        // No identity address found: offer to create an account with the imported key.
        Button(
            enabled = !controller.busy,
            onClick = { controller.createAccountWithImportedKey() },
        ) {
            Text(stringResource(R.string.import_create))
        }
        TextButton(
            enabled = !controller.busy,
            onClick = { controller.seedResultConfirmed() },
        ) {
            Text(stringResource(R.string.import_result_continue))
        }
    } else {
        Button(
            enabled = !controller.busy,
            onClick = { controller.seedResultConfirmed() },
        ) {
            Text(stringResource(R.string.import_found_continue))
        }
    }

    // Disabled while busy, like every action here, so no navigation starts during a pending
    // operation.
    TextButton(
        enabled = !controller.busy,
        onClick = { controller.back() },
    ) {
        Text(stringResource(R.string.import_result_back))
    }
}
