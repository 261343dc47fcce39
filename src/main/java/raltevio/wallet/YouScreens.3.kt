package raltevio.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import raltevio.wallet.vault.AccountKind
import raltevio.wallet.you.keyNameOf

/** A text button showing [label]. */
@Composable
private fun PlaceLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}

/** The display name of [key]; when it is [thisKey], the name is marked as the key used here. */
@Composable
private fun keyLabel(
    key: String,
    thisKey: String,
    door: AccountKind,
    kinds: Map<String, String>,
): String {
    // keyNameOf returns a string resource id, not text.
    val base = stringResource(keyNameOf(key, thisKey, door, kinds))
    // The base name is passed in as a format argument, so the marked label still contains it.
    return if (key == thisKey) stringResource(R.string.security_key_used_here, base) else base
}
