/*
 * Holds composable confirm and cancel labels for network switching; each lambda is built once with
 * the object, while stringResource re-reads its text on every composition, following the current
 * locale.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared button labels used by NetworkScreens.kt. */
object `ComposableSingletons$NetworkScreensKt` {
    internal val `lambda$-635181715`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.network_switch_confirm))
    }

    internal val `lambda$-967824853`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.network_switch_cancel))
    }
}
