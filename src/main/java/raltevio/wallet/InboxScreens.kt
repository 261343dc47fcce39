package raltevio.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import raltevio.wallet.inbox.InboxController
import raltevio.wallet.inbox.InboxItem
import raltevio.wallet.push.PushKinds
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.you.Load

/**
 * Draws a header row with a back button, then renders the controller's list state: rows when it is
 * Load.Ready, otherwise a LoadNote with a retry action. Loading starts from an effect, and nothing
 * is opened, retried or paged while the signer is null.
 */
@Composable
internal fun InboxScreen(inbox: InboxController, signer: TextSigner?, onOpen: (String) -> Unit, onBack: () -> Unit) {
    val address = signer?.address
    // The effect is keyed on the signer's address, not on the signer object, so it re-runs only
    // when the address changes. A null signer skips the open call.
    LaunchedEffect(address) { if (signer != null) inbox.open(signer) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.inbox_title), style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
    }
    when (val list = inbox.list) {
        is Load.Ready -> {
            if (list.value.isEmpty()) Text(stringResource(R.string.inbox_empty), style = MaterialTheme.typography.bodyMedium)
            // Each row's click first calls onBack and then onOpen with the item's href. The lambda
            // is remembered per item, so its identity stays stable across recompositions.
            list.value.forEach { item ->
                val open = remember(onOpen, onBack, item) { { onBack(); onOpen(item.href) } }
                InboxRow(item, open)
                HorizontalDivider()
            }
            // The more button shows only when nextOffset is not negative and a signer exists, so a
            // negative offset hides paging.
            if (inbox.nextOffset >= 0 && signer != null) {
                val more = remember(inbox, signer) { { inbox.more(signer) } }
                TextButton(onClick = more) { Text(stringResource(R.string.inbox_more)) }
            }
        }
        else -> {
            // Every state other than Load.Ready lands here. Retry calls open with true as a second
            // argument, unlike the effect's call, and does nothing without a signer.
            val retry = remember(signer, inbox) { { if (signer != null) inbox.open(signer, true) } }
            LoadNote(list, retry)
        }
    }
}

/**
 * Rows with a non-null pinnedUntil use the error container colors. Unread rows use titleSmall for
 * the title, and read rows use bodyLarge.
 */
@Composable
private fun InboxRow(item: InboxItem, onClick: () -> Unit) {
    val urgent = item.pinnedUntil != null
    val container = if (urgent) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface
    val content = if (urgent) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick),
        color = container,
        contentColor = content,
    ) {
        Column(modifier = Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(PushKinds.title(item.kind)),
                style = if (item.read) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.titleSmall,
            )
            // The actor and excerpt lines are left out when null, empty or only whitespace. The
            // excerpt is cut to at most two lines.
            item.actorLabel.takeIf { !it.isNullOrBlank() }?.let { actor ->
                Text(actor, style = MaterialTheme.typography.bodySmall)
            }
            item.excerpt.takeIf { !it.isNullOrBlank() }?.let { text ->
                Text(text, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
        }
    }
}
