package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds fixed button labels as shared values, so each lambda is created once and the same instance
 * is reused on every recomposition rather than rebuilt each time.
 */
internal object ComposableSingletons {

    internal object HardwareScreensKt {
        /**
         * The RowScope receiver fits a row-scoped content slot such as a Material3 Button's. Text
         * comes from stringResource, so it follows the current locale and configuration.
         */
        internal val `lambda$-1871493530`: @Composable RowScope.() -> Unit = { Text(text = stringResource(
                id = R.string.hardware_search_button)) }

        /**
         * Each back_button label here is a separate value with identical content, so editing one
         * leaves the others unchanged.
         */
        internal val `lambda$-975494471`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$-1196352660`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.hardware_search_again_button))
        }

        internal val `lambda$-590278319`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$516226980`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.ledger_blind_signing_recheck_button))
        }

        internal val `lambda$1181420556`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.ledger_permission_accept_button))
        }

        internal val `lambda$-727195809`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$-1954514862`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.hardware_use_this_button))
        }

        internal val `lambda$-330367279`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$-282427906`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.hardware_confirm_button))
        }

        internal val `lambda$1393626001`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }
    }

    internal object InboxScreensKt {
        internal val `lambda$-1591914143`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_button)) }

        internal val `lambda$-1735213561`: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(id = R.string.profile_list_more))
        }
    }
}
