package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.profile.ProfileSection
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.you.ActingController
import raltevio.wallet.you.Load
import raltevio.wallet.you.YouController

@Composable
private fun Overview(
    shell: AppShell,
    snapshot: IdentitySnapshot,
    card: String?,
    signer: AccountSigner?,
    controller: YouController,
    profileController: ProfileController,
    actingController: ActingController,
) {
    Text(
        stringResource(R.string.you_overview),
        style = MaterialTheme.typography.titleLarge,
    )

    val profile = (controller.profile as? Load.Ready)?.value
    // Anything short of Ready goes to LoadNote. Retry does nothing while signer is null and passes
    // true to controller.load.
    when (val p = controller.profile) {
        is Load.Ready -> {
            Text(
                p.value.username?.let { stringResource(R.string.you_handle, it) }
                    ?: stringResource(R.string.you_no_handle),
                style = MaterialTheme.typography.titleMedium,
            )
            // A blank bio is left out rather than shown as an empty line.
            if (p.value.bio.isNotBlank()) {
                Text(p.value.bio, style = MaterialTheme.typography.bodyMedium)
            }
        }
        else -> LoadNote(
            load = p,
            onRetry = remember(signer, controller, card) {
                { signer?.let { controller.load(it, card, true) } }
            },
        )
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.identity_reputation_label),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                snapshot.reputation?.let { count(it.score) }
                    ?: stringResource(R.string.identity_reputation_none),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.identity_verification_label),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(verifiedLine(snapshot), style = MaterialTheme.typography.bodyLarge)
        }
    }

    // A null signer passes through as null; a non-null one must be a TextSigner, or this cast
    // throws.
    ProfileSection(profileController, signer as TextSigner?, card = false)

    val username = profile?.username

    // "My place": links to the visitor's shop and studio, or to setting them up.
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // The shop link appears only once the profile controller is Ready. In any other state
        // neither the shop link nor its setup link shows.
        val shopSales = (profileController.state as? ProfileController.State.Ready)?.sales
        shopSales?.let { sales ->
            sales.shopSeller?.let { npub ->
                val onShop = remember(shell, npub) { { shell.openPath("/shop/$npub") } }
                PlaceLink(stringResource(R.string.you_place_shop), onShop)
            } ?: run {
                val onShopSetup = remember(shell) { { shell.openPath("/shop/listings/new") } }
                PlaceLink(stringResource(R.string.you_place_shop_set_up), onShopSetup)
            }
        }
        // The studio link needs a loaded profile with a username. A missing hasStudio counts as no
        // studio, which leads to the setup offer.
        username?.let { user ->
            val live = profile?.hasStudio == true
            val studioLabel = stringResource(
                if (live) R.string.you_place_studio else R.string.you_place_studio_set_up,
            )
            // Keyed on profile because live comes from it, so the captured path changes when
            // hasStudio does.
            val onStudio =
                remember(shell, profile, user) {
                    { shell.openPath(if (live) "/studio/$user" else "/studio/offer") }
                }
            PlaceLink(studioLabel, onStudio)
        }
    }

    // Groups the visitor belongs to, each linking to its group page.
    Text(
        stringResource(R.string.you_places_groups),
        style = MaterialTheme.typography.titleSmall,
    )
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Other states, such as still loading, show nothing under the heading.
        when (val groups = actingController.groups) {
            is Load.Ready -> if (groups.value.isEmpty()) {
                Text(
                    stringResource(R.string.you_groups_none),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                groups.value.forEach { group ->
                    // A nameless group still gets a link, with a placeholder label
                    val label = group.name ?: stringResource(R.string.acting_unnamed_group)
                    val onGroup =
                        remember(shell, group) { { shell.openPath("/group/${group.address}") } }
                    PlaceLink(label, onGroup)
                }
            }
            Load.NeedsPass -> Text(
                stringResource(R.string.acting_groups_need_pass),
                style = MaterialTheme.typography.bodySmall,
            )
            is Load.Failed -> Text(
                stringResource(R.string.acting_groups_failed),
                style = MaterialTheme.typography.bodySmall,
            )
            else -> Unit
        }
    }

    TextButton(
        onClick = remember(shell) { { shell.openPath("/profile/edit") } },
        content = { Text(stringResource(R.string.you_edit_profile)) },
    )
}
