package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import raltevio.wallet.ffi.PendingRotation
import raltevio.wallet.ffi.RotationTier
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.signer.TransactionSigner

/**
 * Token amounts use 6 decimal places, so one token equals 1,000,000 base units.
 */
const val BONN_DECIMALS = 6
private const val MAX_TOKEN_DIGITS = 9
private const val DEFAULT_SLIPPAGE_BPS = 50  // 0.50%
/**
 * Durations here are in seconds: HOUR is 60 × 60 and DAY is 24 × 3600.
 */
private const val MINUTE = 60L
private const val HOUR = 3600L
private const val DAY = 86400L

@Composable
fun RotationAlert(
    rotation: PendingRotation,
    snapshot: IdentitySnapshot,
    cancel: CancelController,
    signer: TransactionSigner?,
    hardware: Boolean,
    onCheck: (String) -> Unit,
) {
    // The error container colours mark the rotation alert as urgent.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.rotation_alert_title),
                style = MaterialTheme.typography.titleMedium,
            )
            // Only the FAST tier renders a body; for any other tier the alert shows just the
            // title.
            when (rotation.tier) {
                RotationTier.FAST -> {
                    Text(
                        stringResource(R.string.rotation_alert_body_fast),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val nowSec = rememberNowSeconds()
                    // Both values are in seconds. For example, effectiveAt 1000 and now 400 give
                    // 600 seconds remaining.
                    val remaining = rotation.effectiveAt - nowSec
                    // A remaining time of zero or less counts as passed, so duration() only ever
                    // receives a positive value.
                    val label = if (remaining > 0) {
                        stringResource(R.string.rotation_alert_deadline, duration(remaining))
                    } else {
                        stringResource(R.string.rotation_alert_deadline_passed)
                    }
                    Text(label, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        stringResource(R.string.rotation_alert_target),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The target is shown in monospace so that each character can be compared.
                    Text(
                        rotation.target,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                    // Cancel action is only offered when the snapshot
                    // has an identity address.
                    val identity = snapshot.identityAddress
                    if (identity != null) {
                        CancelRotation(
                            cancel,
                            identity,
                            signer,
                            hardware,
                            onCheck,
                        )
                    }
                }
            }
        }
    }
}
