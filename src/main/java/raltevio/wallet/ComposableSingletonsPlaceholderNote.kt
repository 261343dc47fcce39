/*
 * Provides the dismiss label for a placeholder note as a single composable lambda, stored once and
 * resolving its string resource at each composition.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button label used by PlaceholderNote.kt. */
object `ComposableSingletons$PlaceholderNoteKt` {
    internal val `lambda$1270613590`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.placeholder_note_dismiss))
    }
}
