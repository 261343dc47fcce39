/*
 * Supplies refresh and back button labels as composable lambdas; keeping them as object fields
 * lets every render reuse one lambda instance rather than creating a new one.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button labels used by NftScreens.kt. */
object `ComposableSingletons$NftScreensKt` {
    internal val `lambda$-2011948038`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.identity_refresh))
    }

    internal val `lambda$1023378545`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back_button))
    }
}
