package raltevio.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.signer.TransactionSigner

@Composable
private fun CancelRotation(
    cancel: CancelController,
    identityAddress: String,
    signer: TransactionSigner?,
    hardware: Boolean,
    onCheck: (String) -> Unit,
) {
    when (val s = cancel.state) {
        CancelController.State.Idle -> {
            Text(stringResource(R.string.rotation_cancel_two_steps), style = MaterialTheme.typography.bodySmall)
            // Both steps need a signer. Without one, the buttons stay disabled.
            Button(onClick = { onCheck(identityAddress) }, enabled = signer != null) {
                Text(stringResource(R.string.rotation_cancel_check))
            }
        }
        is CancelController.State.Checked -> {
            Text(stringResource(R.string.rotation_cancel_checked), style = MaterialTheme.typography.bodyMedium)
            // Confirm stays disabled unless the checked identity matches the one shown now, so a
            // check made for a different identity cannot cancel this one.
            Button(
                onClick = { signer?.let { cancel.cancel(s.identity, s.scanToken, it) } },
                enabled = signer != null && s.identity == identityAddress,
            ) { Text(stringResource(R.string.rotation_cancel_confirm)) }
        }
        CancelController.State.Working -> {
            Text(stringResource(R.string.rotation_cancel_working), style = MaterialTheme.typography.bodyMedium)
            // Extra hint shown only for hardware signers.
            if (hardware) {
                Text(stringResource(R.string.rotation_cancel_ledger), style = MaterialTheme.typography.bodySmall)
            }
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is CancelController.State.RelayerUnavailable -> {
            Text(stringResource(R.string.rotation_cancel_relayer_down, brandName()), style = MaterialTheme.typography.bodyMedium)
            // The retry reuses the identity and scan token from the earlier check, so no new check
            // is needed.
            Button(
                onClick = { signer?.let { cancel.cancel(s.identity, s.scanToken, it) } },
                enabled = signer != null,
            ) { Text(stringResource(R.string.rotation_cancel_confirm)) }
        }
        // The scan token from the earlier check can't be used any more, so the flow goes back to
        // checking.
        CancelController.State.ScanExpired -> {
            Text(stringResource(R.string.rotation_cancel_scan_expired), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { onCheck(identityAddress) }, enabled = signer != null) {
                Text(stringResource(R.string.rotation_cancel_check))
            }
        }
        is CancelController.State.Sent -> {
            Text(
                text = when {
                    // A chain error outranks landed, so a refusal is reported even if landed is
                    // also set.
                    s.error != null -> stringResource(R.string.rotation_cancel_chain_refused, s.error)
                    s.landed -> stringResource(R.string.rotation_cancel_landed)
                    else -> stringResource(R.string.rotation_cancel_pending, s.signature)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // Reset is offered only while not landed. Once the cancel has landed, this state is
            // kept.
            if (!s.landed) {
                TextButton(onClick = { cancel.clear() }) { Text(stringResource(R.string.rotation_cancel_reset)) }
            }
        }
        is CancelController.State.Device -> {
            LedgerProblemText(s.problem)
            TextButton(onClick = { cancel.clear() }) { Text(stringResource(R.string.rotation_cancel_reset)) }
        }
        is CancelController.State.Failed -> {
            Text(stringResource(R.string.rotation_cancel_failed, s.reason), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { cancel.clear() }) { Text(stringResource(R.string.rotation_cancel_reset)) }
        }
    }
}

// Bonn amounts carry 6 decimal places.
fun parseBonn(text: String): ULong = text.toBaseUnits(6)
