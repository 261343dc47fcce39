package raltevio.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Texts of the You screens that are read in more than one place. */
object YouScreensStrings {
    /** The alert strip's action: check again, to renew a verification that lapsed. */
    val rotationAlertAction: String
        @Composable get() = stringResource(R.string.verify_again_button)
}
