package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.signer.TransactionSigner
import raltevio.wallet.verify.VerifyController

@Composable
private fun AlertStrip(
    snapshot: IdentitySnapshot,
    challengeUrl: String,
    cancel: CancelController,
    unlock: UnlockController,
    trusted: Boolean,
    verify: VerifyController,
) {
    // Read once so both alerts use the same signer.
    val signer = unlock.signer
    snapshot.pendingRotation?.let { rotation ->
        val pendingSigner = signer as TransactionSigner?
        val onCheckCancellation =
            remember(verify, cancel) {
                { identityId: String ->
                    verify.offerCancelCheck(identityId) { cancel.checked(identityId, it) }
                }
            }
        RotationAlert(
            rotation,
            snapshot,
            cancel,
            pendingSigner,
            trusted,
            onCheckCancellation,
        )
    }

    // Drop leftover cancellation state once no rotation is pending.
    val pending = snapshot.pendingRotation
    // Keyed on pending alone, so this reruns only when the rotation changes, and it never clears
    // while a cancellation is busy.
    LaunchedEffect(pending) { if (pending == null && !cancel.busy) cancel.clear() }

    val verification = snapshot.verification
    // && binds tighter than ||, so this shows only when validity seconds are known, a signer is
    // unlocked, and there is either no verification or one that is not valid but flagged
    // uniqueHuman.
    if (
        snapshot.verificationValiditySeconds != null &&
            (verification == null || !verification.valid && verification.uniqueHuman) && signer != null
    ) {
        val pendingSigner = signer
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Column(
                Modifier.padding(16.dp),
                Arrangement.spacedBy(8.dp),
                Alignment.Start,
            ) {
                Text(verifiedLine(snapshot), style = MaterialTheme.typography.titleSmall)
                val onOpenRenewal =
                    remember(verify, pendingSigner, challengeUrl) {
                        {
                            verify.offerRenewal(pendingSigner, challengeUrl)
                        }
                    }
                OutlinedButton(onClick = onOpenRenewal) { Text(YouScreensStrings.rotationAlertAction) }
            }
        }
    }
}
