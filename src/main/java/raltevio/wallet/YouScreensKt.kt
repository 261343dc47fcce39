package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import raltevio.wallet.identity.IdentityController
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.vault.AccountKind
import raltevio.wallet.verify.DonationSettings
import raltevio.wallet.verify.PendingRecovery
import raltevio.wallet.verify.VerifyController
import raltevio.wallet.you.ActingController
import raltevio.wallet.you.YouController

private const val POST_PREVIEW = 80

@Composable
fun YouTab(
    shell: AppShell,
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
    identity: IdentityController,
    cancel: CancelController,
    verify: VerifyController,
    pendingRecovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    you: YouController,
    acting: ActingController,
) {
    val signer = controller.signer
    val identityState = identity.state
    val snapshot = when (identityState) {
        is IdentityController.State.Ready -> identityState.snapshot
        is IdentityController.State.Failed -> identityState.snapshot
        else -> null
    }

    // Keyed on the account address, so switching accounts reloads pending recovery for the new
    // address.
    LaunchedEffect(screen.address) { pendingRecovery.load(screen.address) }
    // Runs once per entry into the tab.
    LaunchedEffect(Unit) {
        identity.refresh(screen.address)
        // Uses the snapshot as it stood when the tab was entered. A later change to the identity
        // address does not re-run this load.
        if (signer != null) you.load(signer, snapshot?.identityAddress)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.you_title), style = MaterialTheme.typography.headlineSmall)
        IconButton(onClick = { shell.gear = true }) {
            Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.menu))
        }
    }

    when (val state = identity.state) {
        IdentityController.State.Idle, IdentityController.State.Loading -> Text(
            text = stringResource(R.string.identity_loading),
            style = MaterialTheme.typography.bodyMedium,
        )

        is IdentityController.State.Failed -> Text(
            text = stringResource(R.string.identity_failed, state.reason),
            color = MaterialTheme.colorScheme.error,
        )

        is IdentityController.State.Ready -> {
            // Ready keeps its snapshot while refreshing, so the progress bar sits above data that
            // is still shown.
            if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    // Only Ready and Failed carry a snapshot. Without one, everything below has nothing to show,
    // so the tab stops after the header and status line.
    if (snapshot == null) return

    // Restarts only when the identity address changes, and does nothing while that address is
    // null.
    LaunchedEffect(snapshot.identityAddress) { snapshot.identityAddress?.let(pendingRecovery::settled) }

    when (val recovery = pendingRecovery.state) {
        is PendingRecovery.State.Waiting -> {
            RecoveryPanel(pendingRecovery, recovery)
            // A recovery still waiting takes over the tab. Alerts, overview, security and activity
            // are not shown until it leaves Waiting.
            return
        }

        PendingRecovery.State.Finished -> Text(
            stringResource(R.string.recovery_finished),
            style = MaterialTheme.typography.bodyMedium,
        )

        PendingRecovery.State.None -> {}
    }

    val identityAddress = snapshot.identityAddress
    // No identity yet: explain that and offer enrolment, which needs a signer. Returning here
    // skips every section that needs an identity address.
    if (identityAddress == null) {
        Text(stringResource(R.string.identity_none_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.identity_none_body), style = MaterialTheme.typography.bodyMedium)
        if (signer != null) {
            Button(onClick = { verify.offerEnrolment(signer) }) {
                Text(stringResource(R.string.identity_none_body))
            }
        }
        return
    }

    AlertStrip(snapshot, identityAddress, cancel, controller, screen.hardware, verify)
    if (signer != null) WithheldPosts(signer, you)
    Overview(shell, snapshot, identityAddress, signer, you, profile, acting)
    HorizontalDivider()
    // Recomputed only when the screen value changes, not on every recomposition.
    val kind = remember(screen) { controller.kindOf(screen) }
    Security(snapshot, identityAddress, screen.address, kind, signer, you, donations)
    HorizontalDivider()
    if (signer != null) Activity(shell, signer, you, profile)
}
