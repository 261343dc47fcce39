package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.you.DeletionPreview
import raltevio.wallet.you.YouController

/**
 * Renders the account deletion flow from you.deletion: Idle offers a start button, Reading shows
 * progress, Confirm collects the typed words and the forfeit acknowledgement, Failed offers
 * Cancel, and Deleted hands off to controller.
 */
@Composable
private fun DeleteAccount(controller: UnlockController, signer: AccountSigner, you: YouController) {
    Text(stringResource(R.string.delete_title), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.delete_body, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    val deletion = you.deletion
    // Back cancels the deletion only while a Cancel action is available on screen.
    BackHandler(
        enabled = deletion is YouController.Deletion.Failed ||
            (deletion is YouController.Deletion.Confirm && !deletion.working),
    ) { you.cancelDeletion() }
    when (deletion) {
        YouController.Deletion.Idle ->
            OutlinedButton(onClick = { you.startDeletion(signer) }) {
                Text(stringResource(R.string.delete_start))
            }

        // No Cancel is shown while reading, so the BackHandler above stays disabled here too.
        YouController.Deletion.Reading -> LinearProgressIndicator(Modifier.fillMaxWidth())

        is YouController.Deletion.Failed -> {
            Text(
                stringResource(R.string.delete_failed, deletion.reason),
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(onClick = { you.cancelDeletion() }) { Text(stringResource(R.string.cancel)) }
        }

        YouController.Deletion.Deleted -> {
            Text(
                stringResource(R.string.delete_done, brandName()),
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(onClick = { controller.askRemoveAccount(identity = false) }) {
                Text(stringResource(R.string.continue_button))
            }
        }

        is YouController.Deletion.Confirm -> {
            val preview: DeletionPreview = deletion.preview
            // Typed confirmation words and the forfeit acknowledgement, kept across recompositions.
            var confirmText by remember { mutableStateOf("") }
            var forfeit by remember { mutableStateOf(false) }
            if (preview.blockers.isNotEmpty()) {
                Text(
                    stringResource(R.string.delete_blocked),
                    color = MaterialTheme.colorScheme.error,
                )
                for ((kind, count) in preview.blockers) {
                    Text(stringResource(R.string.delete_blocker, kind.replace('_', ' '), count))
                }
            }
            val bonn = preview.purseBonn
            // An unknown purse balance is treated as possibly holding funds.
            val mayHoldFunds = (bonn ?: 1uL) > 0uL
            // A balance of exactly 0 hides the checkbox, and the confirm button then no longer
            // needs forfeit.
            if (mayHoldFunds) {
                Text(
                    bonn?.let { stringResource(R.string.delete_funds, tokenAmount(it)) }
                        ?: stringResource(R.string.delete_funds_unknown),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = forfeit,
                        onCheckedChange = { forfeit = it },
                    )
                    Text(stringResource(R.string.delete_forfeit, tokenName()))
                }
            }
            Text(stringResource(R.string.delete_type, preview.confirmText))
            // Capitalization and autocorrect are off because the confirm button needs an exact,
            // case-sensitive match with preview.confirmText, with no trimming.
            OutlinedTextField(
                value = confirmText,
                onValueChange = { confirmText = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
            )
            // A problem during confirmation stays on this screen, keeping the typed text and the
            // checkbox, unlike the Failed state.
            deletion.problem?.let { problem ->
                Text(
                    stringResource(R.string.delete_failed, problem),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (deletion.working) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Confirm needs all of these: not working, no blockers, the exact words typed, and
                // forfeit ticked when the purse may hold funds.
                Button(
                    onClick = {
                        you.confirmDeletion(signer, confirmText, forfeit)
                    },
                    enabled = !deletion.working && preview.blockers.isEmpty() &&
                        confirmText == preview.confirmText &&
                        (!mayHoldFunds || forfeit),
                ) { Text(stringResource(R.string.delete_confirm)) }
                // Disabled while working, the same rule the BackHandler uses for Confirm.
                TextButton(
                    onClick = { you.cancelDeletion() },
                    enabled = !deletion.working,
                ) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}
