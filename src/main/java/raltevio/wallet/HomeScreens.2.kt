package raltevio.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import raltevio.wallet.verify.PendingRecovery

@Composable
fun RecoveryPanel(
    pendingRecovery: PendingRecovery,
    waiting: PendingRecovery.State.Waiting,
) {
    Text(stringResource(R.string.recovery_pending_title), style = MaterialTheme.typography.titleMedium)
    // effectiveAt is given in seconds since the epoch
    val whenText = waiting.effectiveAt?.let { at ->
        stringResource(
            R.string.recovery_pending_when,
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(java.util.Date(at * 1000)),
        )
    } ?: stringResource(R.string.recovery_pending_unknown)
    // Date takes milliseconds, hence the scaling by 1000 above: 90 seconds becomes 90000. A null
    // effectiveAt shows the unknown text instead.
    Text(whenText, style = MaterialTheme.typography.bodyMedium)
    Text(stringResource(R.string.identity_card_label), style = MaterialTheme.typography.bodySmall)
    Text(
        waiting.identity,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    // The error line appears only when problem is non-null.
    waiting.problem?.let { problem ->
        Text(stringResource(R.string.recovery_failed, problem), color = MaterialTheme.colorScheme.error)
    }
    if (waiting.working) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // The button is disabled while working is true, so finish() cannot be started again while an
    // attempt is still running.
    Button(onClick = { pendingRecovery.finish() }, enabled = !waiting.working) {
        Text(stringResource(R.string.finish_recovery))
    }
}
