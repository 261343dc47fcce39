package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.vault.AccountKind
import raltevio.wallet.verify.DonationsSection
import raltevio.wallet.verify.DonationSettings
import raltevio.wallet.you.Load
import raltevio.wallet.you.YouController

// The security section of the you screen: the card's keys, the expandable card details,
// and the apps connected to the account.
@Composable
private fun Security(
    snapshot: IdentitySnapshot,
    cardAddress: String,
    thisKey: String,
    kind: AccountKind,
    signer: AccountSigner?,
    controller: YouController,
    settings: DonationSettings,
) {
    Text(stringResource(R.string.you_security), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.security_keys), style = MaterialTheme.typography.titleMedium)
    // The card's keys: the authority first, then any extras.
    val rotationKeys = snapshot.card?.let { card -> listOf(card.authority) + card.extraAuthorities }.orEmpty()
    // Key names are resolved only when some key is not this account's own and a signer is present.
    LaunchedEffect(thisKey, rotationKeys.size) {
        // The effect is keyed on the key count, not the keys, so a change that keeps the count
        // does not run it again.
        if (rotationKeys.any { it != thisKey }) signer?.let { controller.loadKeyNames(it) }
    }
    rotationKeys.forEach { key ->
        Text(
            keyLabel(key, thisKey, kind, controller.kinds),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Remembered state, so details start collapsed whenever this section enters composition.
    var showDetails by remember { mutableStateOf(false) }
    // Back closes the details first.
    BackHandler(enabled = showDetails) { showDetails = false }
    TextButton(onClick = { showDetails = !showDetails }) {
        Text(stringResource(if (showDetails) R.string.money_details_hide else R.string.money_details))
    }
    if (showDetails) {
        Text(stringResource(R.string.identity_card_label), style = MaterialTheme.typography.labelSmall)
        Text(
            cardAddress,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
        rotationKeys.forEach { key ->
            Text(
                keyLabel(key, thisKey, kind, controller.kinds),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                key,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
    }
    // The apps section needs a signer.
    val signer = signer ?: return
    // The return above also leaves out the donation controls, and the shadowed signer is non-null
    // for the lambdas below.
    Text(stringResource(R.string.security_apps), style = MaterialTheme.typography.titleMedium)
    LaunchedEffect(signer.address) {
        // Loads once per signer address and only from Idle, so a result already loaded is kept
        // across recompositions; retry goes through LoadNote below.
        if (controller.apps == Load.Idle) controller.loadApps(signer)
    }
    when (val apps = controller.apps) {
        is Load.Ready -> {
            // An empty list shows the note; the loop below then draws nothing.
            if (apps.value.isEmpty()) {
                Text(
                    stringResource(R.string.security_apps_none),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            apps.value.forEach { app ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight gives the name column the leftover width so the revoke button keeps
                    // its size.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            app.appName ?: stringResource(R.string.security_app_unnamed),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        if (app.cardShown) {
                            Text(
                                stringResource(R.string.security_app_card_shown),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    TextButton(onClick = { controller.revokeApp(signer, app.integration) }) {
                        Text(stringResource(R.string.security_app_revoke))
                    }
                }
            }
        }
        else -> LoadNote(apps) { controller.loadApps(signer, true) }
    }
    // Offered only on hardware signers while donations are still hidden.
    if (signer.hardware && settings.state == DonationSettings.State.Hidden) {
        TextButton(onClick = { settings.load(signer) }) {
            Text(stringResource(R.string.donations_enable))
        }
    }
    // Shown whenever a signer is present, whatever the donation state.
    DonationsSection(settings, signer)
}
