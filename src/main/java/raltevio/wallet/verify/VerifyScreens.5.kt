package raltevio.wallet.verify

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.R

@Composable
private fun StartButton(controller: VerifyController) {
    Button(
        onClick = { controller.begin() },
        modifier = Modifier.fillMaxWidth().height(64.dp),
    ) { Text(text = stringResource(R.string.verify_action_start)) }
}

@Composable
private fun CancelButton(controller: VerifyController) {
    TextButton(
        onClick = { controller.cancel() },
    ) { Text(text = stringResource(R.string.verify_action_cancel)) }
}

/** Describes what a handoff is for; recover and cancel name the target as "@username" or its identity. */
@Composable
private fun handoffPurposeLine(purpose: HandoffPurpose): String =
    when (purpose.purpose) {
        // As an expression, this when must cover every Purpose; a new value will not compile until
        // it gets a branch here.
        Purpose.VERIFY -> stringResource(R.string.verify_handoff_for_verify)
        // If both username and identity are null, an empty string is passed, so the format string
        // still receives its argument.
        Purpose.RECOVER ->
            stringResource(
                R.string.verify_handoff_for_recover,
                purpose.targetUsername?.let { "@$it" } ?: purpose.targetIdentity ?: "",
            )
        // Same fallback as recover: "@username" first, then identity, then empty.
        Purpose.CANCEL_ROTATION ->
            stringResource(
                R.string.verify_handoff_for_cancel,
                purpose.targetUsername?.let { "@$it" } ?: purpose.targetIdentity ?: "",
            )
        Purpose.ENROLL -> stringResource(R.string.verify_handoff_for_enroll)
    }
