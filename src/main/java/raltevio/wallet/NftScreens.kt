/*
 * Draws a wallet's NFT holdings in Compose from whatever an NftController currently holds.
 * NftScreen picks a loading, failed or ready view from the controller's state and passes any
 * snapshot to NftBody. NftBody lists the verified items first, then the unverified ones behind a
 * switch, and NftRow draws each item. The screen changes the controller in only two ways: it calls
 * refresh with the owner, and it writes showUnverified.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import raltevio.wallet.nft.Nft
import raltevio.wallet.nft.NftController
import raltevio.wallet.nft.NftSnapshot

/**
 * The NFT screen. Read-only screen; owns only the layout. The controller owns the
 * loading state, the snapshot and the verified/unverified split. The controller is
 * observed directly: Compose repaints on every state read below.
 *
 * Unverified NFTs are kept in the snapshot and listed only while the reveal switch
 * is on.
 */
@Composable
fun NftScreen(nfts: NftController, owner: String, onBack: () -> Unit) {
    // Refresh on entry and whenever the owner changes.
    LaunchedEffect(owner) { nfts.refresh(owner) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.nft_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        Row {
            TextButton(
                onClick = { nfts.refresh(owner) },
                enabled = nfts.state !is NftController.State.Loading,
            ) {
                Text(stringResource(R.string.nft_refresh))
            }
            TextButton(onClick = onBack) { Text(stringResource(R.string.nft_back)) }
        }
    }

    when (val state = nfts.state) {
        // Idle gets the same text and progress bar as Loading, so neither state shows an empty
        // body.
        NftController.State.Idle, NftController.State.Loading -> {
            Text(
                stringResource(R.string.nft_loading),
                style = MaterialTheme.typography.bodyMedium,
            )
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is NftController.State.Failed -> {
            Text(
                stringResource(R.string.nft_failed, state.reason),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            // A failure still shows the last snapshot beneath the error when the state carries
            // one; with a null snapshot only the error text appears.
            state.snapshot?.let { NftBody(nfts, it) }
        }
        is NftController.State.Ready -> NftBody(nfts, state.snapshot)
    }
}

@Composable
private fun NftBody(controller: NftController, snapshot: NftSnapshot) {
    when (snapshot) {
        NftSnapshot.NotConfigured ->
            Text(
                stringResource(R.string.nft_not_configured),
                style = MaterialTheme.typography.bodyMedium,
            )
        is NftSnapshot.Listed -> {
            val verified = snapshot.verified
            val unverified = snapshot.unverified
            // At most one of these two messages shows: an empty nfts list wins, and the
            // none-verified text appears only when nfts has items but verified is empty.
            if (snapshot.nfts.isEmpty()) {
                Text(
                    stringResource(R.string.nft_none),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (verified.isEmpty()) {
                // Every NFT held is unverified; the reveal switch below offers them.
                Text(
                    stringResource(R.string.nft_none_verified),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            for (nft in verified) NftRow(nft)
            // The whole unverified section, divider and switch included, is left out when there
            // are no unverified items; with 2 of them, for example, the label is formatted with 2
            // and the switch decides whether both rows follow.
            if (unverified.isNotEmpty()) {
                HorizontalDivider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.nft_show_unverified, unverified.size),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The switch reads and writes showUnverified on the controller rather than
                    // local composition state, so its position lasts as long as the controller and
                    // is the same value tested just below.
                    Switch(
                        checked = controller.showUnverified,
                        onCheckedChange = { controller.showUnverified = it },
                    )
                }
                if (controller.showUnverified) {
                    for (nft in unverified) NftRow(nft)
                }
            }
            // The truncated note comes after both lists, whether or not the unverified rows are
            // shown.
            if (snapshot.truncated) {
                Text(
                    stringResource(R.string.nft_truncated),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun NftRow(nft: Nft) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // A null name falls back to a placeholder string, so every row has a first line.
        Text(nft.name ?: stringResource(R.string.nft_unnamed),
            style = MaterialTheme.typography.bodyLarge)
        // The label follows the item's own verified flag, not the list it was drawn from.
        if (!nft.verified) {
            Text(stringResource(R.string.nft_unverified_label),
                style = MaterialTheme.typography.bodySmall)
        }
        // The collection line appears only for a non-null collection, in monospace.
        nft.collection?.let {
            Text(
                stringResource(R.string.nft_collection, it),
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
    }
}
