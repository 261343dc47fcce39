/*
 * Holds composable label lambdas for Material button content slots, each showing one string
 * resource as Text inside a RowScope. As properties of an object, each lambda is created once and
 * the same instance is passed on every use.
 */
package raltevio.wallet.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import raltevio.wallet.R

/**
 * Button labels shared by the profile screens.
 */
internal object ComposableSingletons {
    val hardwareButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_hardware_button))
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_retry))
    }

    /**
     * This renders the same string as retryLabel, as does thirdRetryLabel.
     */
    val secondRetryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_retry))
    }

    val thirdRetryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_retry))
    }

    val listMoreLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_list_more))
    }
}
