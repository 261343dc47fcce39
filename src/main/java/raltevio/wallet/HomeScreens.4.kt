package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.swap.SwapController
import raltevio.wallet.swap.SwapRepository
import raltevio.wallet.you.SwapFrom
import raltevio.wallet.you.TopUp

// This file is one part of a larger set of top-level functions in HomeScreens.kt.
// It holds the swap tab helpers and the plan body rendering. Members declared in
// other parts that this code uses:
// @Composable fun planBodyLambda1(plan: SwapRepository.Plan, move: TopUp.Move)
// @Composable fun planBodyLambda3(plan: SwapRepository.Plan, s: String, move: TopUp.Move)
// @Composable fun PayGetLine(paying: SwapController.Paying, quote: JupiterSwap.Quote, integer: Int?)
// @Composable fun Breakdown(content: @Composable () -> Unit)
// fun tokens(baseUnits: ULong, decimals: Int): String
// @Composable fun duration(l: Long): String
// @Composable fun rememberNowSeconds(l: Long = <its default>): Long

// Readers and writers for the swap tab's input state.
private fun readFirstText(state: MutableState<String>): String = state.value
private fun readSecondText(state: MutableState<String>): String = state.value
private fun readThirdText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/** Label of the button that switches between picking from the list and pasting an address. */
@Composable
private fun swapTabLabel(state: MutableState<Boolean>, scope: RowScope) {
    // When the flag is true, the button offers going back to the list. Otherwise it offers pasting
    // an address.
    Text(stringResource(if (readFlag(state)) R.string.swap_pick_from_list else R.string.swap_paste_address))
}

/** Asks the controller for a quote built from the swap tab's inputs, with a fixed slippage of 50 bps. */
private fun quoteFromSwapTab(
    controller: SwapController,
    s: String,
    snapshot: IdentitySnapshot?,
    from: SwapFrom,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
) {
    // Only the first two inputs are trimmed. The third goes through as typed. Slippage is fixed at
    // 50 bps (0.5%).
    controller.quote(
        SwapController.Draft(
            s,
            snapshot?.identityAddress,
            readFirstText(state).trim(),
            readSecondText(state1).trim(),
            readThirdText(state2),
            50,
            from == SwapFrom.Purse,
            (from as? SwapFrom.MoveFirst)?.move,
        ),
    )
}

/**
 * Unchecked cast that throws ClassCastException unless the state is Planned, so callers must check
 * the state first.
 */
private fun onPlannedState(function: (plan: SwapRepository.Plan) -> Unit, state: SwapController.State) {
    function((state as SwapController.State.Planned).plan)
}

/**
 * Same rule as above: this throws unless the state is Device.
 */
private fun onDeviceState(function: (plan: SwapRepository.Plan) -> Unit, state: SwapController.State) {
    function((state as SwapController.State.Device).plan)
}

/** Renders a swap plan: the reason it can't go ahead, or its quote, breakdown and actions. */
@Composable
private fun PlanBody(
    swap: SwapController,
    plan: SwapRepository.Plan,
    paying: SwapController.Paying,
    moveFirst: TopUp.Move,
    ownAccount: String,
    onSend: () -> Unit,
) {
    when (plan) {
        is SwapRepository.Plan.NoRoute -> {
            Text(stringResource(R.string.swap_no_route, plan.reason), style = MaterialTheme.typography.bodyMedium)
            // The devnet note shows only when the active network is a test network.
            if (ActiveNetwork.config.isTestNetwork) {
                Text(stringResource(R.string.swap_devnet_note), style = MaterialTheme.typography.bodySmall)
            }
        }
        is SwapRepository.Plan.PurseLockedDuringRotation -> {
            Text(stringResource(R.string.swap_purse_locked), style = MaterialTheme.typography.bodyMedium)
            // This goes negative once the effective time has passed. For example, effectiveAt 1000
            // and now 940 gives 60 seconds left.
            val left = plan.effectiveAt - rememberNowSeconds()
            val deadline =
                if (left > 0L) {
                    stringResource(R.string.rotation_alert_deadline, duration(left))
                } else {
                    stringResource(R.string.rotation_alert_deadline_passed)
                }
            Text(deadline, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { swap.clear() }) { Text(stringResource(R.string.swap_cancel)) }
        }
        is SwapRepository.Plan.BelowWithdrawalMinimum -> {
            Text(
                stringResource(
                    R.string.swap_below_minimum,
                    tokenAmount(plan.requested),
                    tokenAmount(plan.minimum),
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        is SwapRepository.Plan.Atomic -> {
            PayGetLine(paying, plan.quote, plan.outputDecimals)
            // A missing shortfall counts as none, so no warning appears and sending is allowed.
            val keyShortfall = plan.keyShortfallLamports ?: 0L
            Breakdown { planBodyLambda1(plan, moveFirst) }
            // For example, 1,500,000 lamports is 0.0015 SOL.
            if (keyShortfall > 0L) {
                // Lamports are shown with SOL's 9 decimals.
                Text(
                    stringResource(R.string.swap_key_short, tokens(keyShortfall.toULong(), 9)),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            when {
                !plan.size.fits -> Text(stringResource(R.string.swap_too_large), style = MaterialTheme.typography.bodyMedium)
                keyShortfall > 0L -> {}
                else -> Button(onClick = onSend, enabled = !swap.busy) { Text(stringResource(R.string.swap_send)) }
            }
            TextButton(onClick = { swap.clear() }) { Text(stringResource(R.string.swap_cancel)) }
        }
        is SwapRepository.Plan.TwoStep -> {
            PayGetLine(paying, plan.quote, plan.outputDecimals)
            Breakdown { planBodyLambda3(plan, ownAccount, moveFirst) }
            // Two-step plans are gated only on the swap transaction's size, with no key shortfall
            // check here.
            if (plan.swapSize.fits) {
                Button(onClick = onSend, enabled = !swap.busy) { Text(stringResource(R.string.swap_send)) }
            } else {
                Text(stringResource(R.string.swap_too_large), style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = { swap.clear() }) { Text(stringResource(R.string.swap_cancel)) }
        }
    }
}
