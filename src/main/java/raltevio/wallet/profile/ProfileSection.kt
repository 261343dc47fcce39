package raltevio.wallet.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.R
import raltevio.wallet.signer.TextSigner

/**
 * The profile's counts row — followers, following and sales — each a tile that opens its panel
 * below. A software key signs in on its own; a Ledger would be asked to approve, so the profile
 * waits for a tap there. Without a key nothing is shown. [card] sets it on a surface of its own.
 */
@Composable
fun ProfileSection(controller: ProfileController, key: TextSigner?, card: Boolean) {
    if (key == null) return
    // Keyed on the address: the signer object is made afresh on every read.
    LaunchedEffect(controller, key.address) { if (!key.hardware) controller.load(key) }
    if (card) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Profile(controller, key)
            }
        }
    } else {
        Profile(controller, key)
    }
}

/**
 * The listings of this wallet that sold, each opening with [onOpen] on its address. Read by
 * [ProfileController.load], so it follows the profile's own state.
 */
@Composable
fun SalesList(controller: ProfileController, onOpen: (address: String) -> Unit) {
    when (val state = controller.state) {
        ProfileController.State.Failed -> Note(stringResource(R.string.profile_failed))
        ProfileController.State.NeedsVerified -> Note(stringResource(R.string.profile_needs_verified))
        is ProfileController.State.Ready -> {
            // Sales that could not be read say so rather than showing none.
            val sales = state.sales ?: return Note(stringResource(R.string.profile_failed))
            if (sales.sold.isEmpty()) Note(stringResource(R.string.profile_no_sales))
            for (listing in sales.sold) {
                TextButton(onClick = { onOpen(listing.address) }) { Text(saleLine(listing)) }
            }
        }
        else -> Note(stringResource(R.string.profile_reading))
    }
}

@Composable
private fun Profile(controller: ProfileController, key: TextSigner) {
    when (val state = controller.state) {
        ProfileController.State.Idle ->
            if (key.hardware) {
                Note(stringResource(R.string.profile_hardware))
                TextButton(onClick = { controller.load(key) }) { Text(stringResource(R.string.profile_hardware_button)) }
            } else {
                Note(stringResource(R.string.profile_reading))
            }
        ProfileController.State.Loading -> Note(stringResource(R.string.profile_reading))
        ProfileController.State.Failed -> {
            Note(stringResource(R.string.profile_failed))
            TextButton(onClick = { controller.load(key) }) { Text(stringResource(R.string.profile_retry)) }
        }
        ProfileController.State.NeedsVerified -> Note(stringResource(R.string.profile_needs_verified))
        is ProfileController.State.Ready -> {
            val sales = state.sales
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Tile(R.string.profile_followers_label, state.counts.followers.toString()) {
                    controller.toggle(ProfileController.Panel.FOLLOWERS, key)
                }
                Tile(R.string.profile_following_label, state.counts.following.toString()) {
                    controller.toggle(ProfileController.Panel.FOLLOWING, key)
                }
                // A walk that stopped early counts at least this many.
                Tile(
                    R.string.profile_sales_label,
                    when {
                        sales == null -> "–"
                        sales.complete -> sales.total.toString()
                        else -> stringResource(R.string.profile_sales_at_least) + " " + sales.total
                    },
                ) { controller.toggle(ProfileController.Panel.SALES, key) }
            }
            when (state.open) {
                null -> Unit
                ProfileController.Panel.SALES -> when {
                    sales == null -> Note(stringResource(R.string.profile_failed))
                    sales.sold.isEmpty() -> Note(stringResource(R.string.profile_no_sales))
                    else -> {
                        Text(stringResource(R.string.profile_sales_detail), style = MaterialTheme.typography.titleSmall)
                        for (listing in sales.sold) Note(saleLine(listing))
                    }
                }
                ProfileController.Panel.FOLLOWERS, ProfileController.Panel.FOLLOWING ->
                    state.list?.let { FollowPanel(it, controller, key) }
            }
            if (state.open != null) {
                TextButton(onClick = { controller.toggle(state.open, key) }) {
                    Text(stringResource(R.string.profile_hide_list))
                }
            }
        }
    }
}

/** One count with its label; a tap opens or closes its panel. */
@Composable
private fun Tile(label: Int, value: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Column {
            Text(value, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(label), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A followers or following list, page by page. */
@Composable
private fun FollowPanel(list: ProfileController.FollowList, controller: ProfileController, key: TextSigner) {
    for (person in list.people) {
        Column(Modifier.padding(vertical = 4.dp)) {
            Text("@${person.username}", style = MaterialTheme.typography.bodyMedium)
            if (person.bio.isNotBlank()) Note(person.bio)
        }
    }
    when {
        list.loading -> Note(stringResource(R.string.profile_list_loading))
        list.failed -> {
            Note(stringResource(R.string.profile_list_failed))
            TextButton(onClick = { controller.more(key) }) { Text(stringResource(R.string.profile_retry)) }
        }
        list.done && list.people.isEmpty() -> Note(
            stringResource(
                when (list.kind) {
                    FollowListKind.FOLLOWERS -> R.string.profile_no_followers
                    FollowListKind.FOLLOWING -> R.string.profile_no_following
                },
            ),
        )
        !list.done -> TextButton(onClick = { controller.more(key) }) { Text(stringResource(R.string.profile_list_more)) }
    }
}

/** A listing's title and how often it sold. */
@Composable
private fun saleLine(listing: OwnListing): String =
    (listing.title?.ifBlank { null } ?: stringResource(R.string.profile_untitled)) + " · " +
        pluralStringResource(R.plurals.profile_sold, listing.salesCount, listing.salesCount)

@Composable
private fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall)
}
