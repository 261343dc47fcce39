package raltevio.wallet.verify

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.R
import raltevio.wallet.appName
import raltevio.wallet.brandName
import raltevio.wallet.tokenAmount
import raltevio.wallet.tokenName
import raltevio.wallet.verify.VerifyController.State

// Content of the verify screen for the loading, intro, handoff-done and fee-confirmation states.
@Composable
fun VerifyScreen(controller: VerifyController) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with it
    // instead of framing a fixed viewport.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp)) {
        when (val s = controller.state) {
            is State.Loading -> {
                Text(stringResource(R.string.verify_handoff_title),
                    style = MaterialTheme.typography.headlineSmall)
                // Loading still offers cancel.
                CircularProgressIndicator()
                CancelButton(controller)
            }
            is State.HandoffIntro -> {
                Text(stringResource(R.string.verify_handoff_title),
                    style = MaterialTheme.typography.headlineSmall)
                Text(handoffPurposeLine(s.purpose),
                    style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.verify_handoff_not_you),
                    style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.verify_handoff_body, appName()),
                    style = MaterialTheme.typography.bodyLarge)
                CheckIntro()
                Button(
                    onClick = { controller.begin() },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                ) { Text(stringResource(R.string.verify_handoff_start)) }
                PicturesNote()
                CancelButton(controller)
            }
            is State.HandoffDone -> {
                // Read here because a composition local cannot be read inside the onClick lambda,
                // which is not composable.
                val activity = LocalActivity.current
                // The passed flag picks both the title and the body, so the two always agree.
                Text(stringResource(if (s.passed) R.string.verify_handoff_done_title
                    else R.string.verify_handoff_back_title),
                    style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(if (s.passed) R.string.verify_handoff_done_body
                    else R.string.verify_handoff_back_body),
                    style = MaterialTheme.typography.bodyLarge)
                // Cancel first so the controller leaves this state, then send the whole task to
                // the background; if no activity is found, only the cancel happens.
                Button(onClick = { controller.cancel(); activity?.moveTaskToBack(true) }) {
                    Text(stringResource(R.string.verify_handoff_done_inapp))
                }
            }
            is State.ConfirmFee -> {
                Text(stringResource(R.string.renew_fee_title), style = MaterialTheme.typography.headlineSmall)
                // The amount is passed to tokenAmount as ULong; the string takes amount, token
                // name and brand name in that order.
                Text(stringResource(R.string.renew_fee_body, tokenAmount(s.feeBonn.toULong()), tokenName(), brandName()),
                    style = MaterialTheme.typography.bodyLarge)
                Button(onClick = { controller.confirmFee() }) {
                    Text(stringResource(R.string.renew_fee_accept))
                }
                CancelButton(controller)
            }
        }
    }
}
