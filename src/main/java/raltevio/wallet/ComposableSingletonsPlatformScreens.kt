/*
 * Collects labels for web reload and dismiss and for solpay cancel, retry and close actions. Each
 * is a RowScope composable stored once on the object, and its text comes from resources whenever
 * it composes.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** Shared button labels used by PlatformScreens.kt. */
object `ComposableSingletons$PlatformScreensKt` {
    internal val `lambda$-216969866`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.web_reload))
    }

    /**
     * Unlike the other cancel labels, this text fills the full width the surrounding row allows.
     */
    internal val `lambda$-978238832`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.solpay_cancel), modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$944376143`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.web_dismiss))
    }

    /**
     * Renders exactly the same cancel text as the lambda further below.
     */
    internal val `lambda$722694178`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.solpay_cancel))
    }

    internal val `lambda$1796084957`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.solpay_try_again))
    }

    internal val `lambda$-1188192726`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.solpay_cancel))
    }

    internal val `lambda$1315812184`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.solpay_close))
    }
}
