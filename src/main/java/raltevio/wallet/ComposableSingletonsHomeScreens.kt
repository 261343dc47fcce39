/*
 * Holds ready-made composable lambdas, each of which only draws a Text whose string comes from an
 * app string resource, so button and label slots can share one fixed lambda. Each val is built
 * once, when the object is first used, and every reader then gets that same instance. The text
 * itself is looked up through stringResource each time the lambda composes, so it follows the
 * current locale and configuration instead of being stored here.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Internal, so only code in this module can reach these lambdas. It holds no mutable state, and
 * reading a field has no side effect beyond the object's one-time setup.
 */
internal object ComposableSingletonsHomeScreens {
    /**
     * The RowScope receiver only makes the type fit slots that expect RowScope content. The body
     * calls nothing on that scope, so Text is placed by whatever Row-like layout runs the lambda.
     */
    internal val lambda1455538761: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.rotation_cancel_check_button),
        )
    }

    internal val lambda1477998272: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.rotation_cancel_button),
        )
    }

    /**
     * Several fields show the same retry string. They are still separate instances, so changing
     * the resource id here does not change the others.
     */
    internal val lambda1043492674: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.rotation_cancel_retry),
        )
    }

    internal val lambda1321243773: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.rotation_cancel_check_button),
        )
    }

    internal val lambda392893276: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.rotation_cancel_retry),
        )
    }

    internal val lambda592040360: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.rotation_cancel_retry),
        )
    }

    internal val lambda1338190489: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.rotation_cancel_retry),
        )
    }

    /**
     * Same shape as the rotation lambdas above; only the resource id differs.
     */
    internal val lambda1165628029: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.recovery_finish_button),
        )
    }

    /**
     * This is the only lambda here with no receiver, so it fits plain composable slots rather than
     * RowScope ones.
     */
    internal val lambda1027663352: @Composable (() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_amount_label),
        )
    }

    internal val lambda1647883534: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_quote_button),
        )
    }

    internal val lambda940218611: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda1427339295: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.ledger_try_again_button),
        )
    }

    /**
     * These swap cancel fields all resolve the same resource, so editing that one string changes
     * the text of every one of them.
     */
    internal val lambda1905781428: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda1423623051: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda407371813: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda1372934630: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda1956469849: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda990907032: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda1005008032: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    /**
     * The confirm text is also repeated further down, and each copy has to be edited on its own if
     * its id changes.
     */
    internal val lambda835878930: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_confirm_button),
        )
    }

    internal val lambda1126342690: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

    internal val lambda2080862069: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_confirm_button),
        )
    }

    /**
     * Like every other entry, this one has no parameters, so any text that depends on the screen's
     * state cannot be built from these lambdas.
     */
    internal val lambda44534403: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.swap_cancel_button),
        )
    }

}
