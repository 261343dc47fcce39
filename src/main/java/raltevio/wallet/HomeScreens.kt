/*
 * Renders the wallet home's Compose panels for a pending key rotation, a pending recovery and
 * token swaps, along with the amount, count, percent and duration formatters they share. Each
 * panel reads state owned by a controller (CancelController, PendingRecovery, SwapController) and
 * calls back into it, so what appears follows the controller's current state. The swap tab keeps
 * its mints and amount in saveable state and works out whether the amount is drawn from the key or
 * the purse. It then hands a Draft to SwapController.quote; PlanBody shows the resulting plan, and
 * onSend sends it. Countdowns update once a second through rememberNowSeconds.
 */
package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import raltevio.wallet.ffi.PendingRotation
import raltevio.wallet.ffi.RotationTier
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.PortfolioRow
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.signer.TransactionSigner
import raltevio.wallet.swap.JupiterSwap
import raltevio.wallet.swap.SwapController
import raltevio.wallet.swap.SwapRepository
import raltevio.wallet.swap.SwapToken
import raltevio.wallet.swap.showsNeedsSol
import raltevio.wallet.swap.swapTokens
import raltevio.wallet.verify.PendingRecovery
import raltevio.wallet.you.PurseTerms
import raltevio.wallet.you.SwapFrom
import raltevio.wallet.you.TopUp
import raltevio.wallet.you.swapFrom

/**
 * Decimal places of the BONN token; parseBonn and bonn use it to convert between typed text, base
 * units and displayed amounts.
 */
const val BONN_DECIMALS = 6
/**
 * Upper bound on the fraction digits that tokens displays; a mint with more decimals is rounded
 * down to this many.
 */
private const val MAX_TOKEN_DIGITS = 9
private const val DEFAULT_SLIPPAGE_BPS = 50  // 0.50%
/**
 * Second counts that duration uses to pick the largest whole unit: DAY is 24 × HOUR and HOUR is 60
 * × MINUTE.
 */
private const val MINUTE = 60L
private const val HOUR = 3600L
private const val DAY = 86400L

/**
 * Shows a banner for a pending rotation with its deadline, its target and, when possible, the
 * cancel flow. Only RotationTier.FAST gets a body here; for any other tier value, only the title
 * is drawn.
 */
@Composable
fun RotationAlert(
    rotation: PendingRotation,
    snapshot: IdentitySnapshot,
    cancel: CancelController,
    signer: TransactionSigner?,
    hardware: Boolean,
    onCheck: (String) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.rotation_alert_title),
                style = MaterialTheme.typography.titleMedium,
            )
            when (rotation.tier) {
                RotationTier.FAST -> {
                    Text(
                        stringResource(R.string.rotation_alert_body_fast),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // rememberNowSeconds recomposes this once a second, so the countdown ticks
                    // without a timer of its own. Zero or less switches to the deadline-passed
                    // text. For example, effectiveAt 1000 and now 880 leave 120 seconds, which
                    // duration shows as 2 minutes.
                    val nowSec = rememberNowSeconds()
                    val remaining = rotation.effectiveAt - nowSec
                    val label = if (remaining > 0) {
                        stringResource(R.string.rotation_alert_deadline, duration(remaining))
                    } else {
                        stringResource(R.string.rotation_alert_deadline_passed)
                    }
                    Text(label, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        stringResource(R.string.rotation_alert_target),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        rotation.target,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                    // Cancel action is only offered when the snapshot
                    // has an identity address.
                    val identity = snapshot.identityAddress
                    if (identity != null) {
                        CancelRotation(
                            cancel,
                            identity,
                            signer,
                            hardware,
                            onCheck,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the cancel flow for one identity from CancelController.state. It takes two steps: onCheck
 * runs the check, which can move the controller to Checked with a scan token, and the confirm
 * button then calls cancel with that identity and token. Every action button needs a signer; with
 * none, the text shows but the steps cannot be started.
 */
@Composable
private fun CancelRotation(
    cancel: CancelController,
    identityAddress: String,
    signer: TransactionSigner?,
    hardware: Boolean,
    onCheck: (String) -> Unit,
) {
    when (val s = cancel.state) {
        CancelController.State.Idle -> {
            Text(stringResource(R.string.rotation_cancel_two_steps), style = MaterialTheme.typography.bodySmall)
            Button(onClick = { onCheck(identityAddress) }, enabled = signer != null) {
                Text(stringResource(R.string.rotation_cancel_check))
            }
        }
        is CancelController.State.Checked -> {
            Text(stringResource(R.string.rotation_cancel_checked), style = MaterialTheme.typography.bodyMedium)
            // Confirm is enabled only when the checked identity equals the one this alert is for,
            // so a check made for another identity cannot be used to cancel this one.
            Button(
                onClick = { signer?.let { cancel.cancel(s.identity, s.scanToken, it) } },
                enabled = signer != null && s.identity == identityAddress,
            ) { Text(stringResource(R.string.rotation_cancel_confirm)) }
        }
        CancelController.State.Working -> {
            Text(stringResource(R.string.rotation_cancel_working), style = MaterialTheme.typography.bodyMedium)
            if (hardware) {
                Text(stringResource(R.string.rotation_cancel_ledger), style = MaterialTheme.typography.bodySmall)
            }
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is CancelController.State.RelayerUnavailable -> {
            Text(stringResource(R.string.rotation_cancel_relayer_down, brandName()), style = MaterialTheme.typography.bodyMedium)
            // RelayerUnavailable still carries the identity and scan token, so confirming again
            // retries the same cancel without a new check.
            Button(
                onClick = { signer?.let { cancel.cancel(s.identity, s.scanToken, it) } },
                enabled = signer != null,
            ) { Text(stringResource(R.string.rotation_cancel_confirm)) }
        }
        CancelController.State.ScanExpired -> {
            // An expired scan needs a fresh check before a cancel can be sent, so only the check
            // button is offered, exactly as in Idle.
            Text(stringResource(R.string.rotation_cancel_scan_expired), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { onCheck(identityAddress) }, enabled = signer != null) {
                Text(stringResource(R.string.rotation_cancel_check))
            }
        }
        is CancelController.State.Sent -> {
            // A chain error takes precedence over landed; a pending cancel shows its signature.
            Text(
                text = when {
                    s.error != null -> stringResource(R.string.rotation_cancel_chain_refused, s.error)
                    s.landed -> stringResource(R.string.rotation_cancel_landed)
                    else -> stringResource(R.string.rotation_cancel_pending, s.signature)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // Once the cancel has landed, there is nothing to retry, so the reset button is left
            // out and the landed text stays.
            if (!s.landed) {
                TextButton(onClick = { cancel.clear() }) { Text(stringResource(R.string.rotation_cancel_reset)) }
            }
        }
        is CancelController.State.Device -> {
            LedgerProblemText(s.problem)
            TextButton(onClick = { cancel.clear() }) { Text(stringResource(R.string.rotation_cancel_reset)) }
        }
        is CancelController.State.Failed -> {
            Text(stringResource(R.string.rotation_cancel_failed, s.reason), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { cancel.clear() }) { Text(stringResource(R.string.rotation_cancel_reset)) }
        }
    }
}

// Bonn amounts carry 6 decimal places.
fun parseBonn(text: String): ULong? = text.toBaseUnits(BONN_DECIMALS)

/**
 * Shows a pending recovery's effective time, identity and any problem, and lets the user finish it
 * through PendingRecovery.finish.
 */
@Composable
fun RecoveryPanel(
    pendingRecovery: PendingRecovery,
    waiting: PendingRecovery.State.Waiting,
) {
    Text(stringResource(R.string.recovery_pending_title), style = MaterialTheme.typography.titleMedium)
    // effectiveAt is given in seconds since the epoch
    val whenText = waiting.effectiveAt?.let { at ->
        stringResource(
            R.string.recovery_pending_when,
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(java.util.Date(at * 1000)),
        )
    } ?: stringResource(R.string.recovery_pending_unknown)
    // A null effectiveAt falls back to the unknown text; otherwise the time is formatted for the
    // device locale with a medium date and a short time.
    Text(whenText, style = MaterialTheme.typography.bodyMedium)
    Text(stringResource(R.string.identity_card_label), style = MaterialTheme.typography.bodySmall)
    Text(
        waiting.identity,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    waiting.problem?.let { problem ->
        Text(stringResource(R.string.recovery_failed, problem), color = MaterialTheme.colorScheme.error)
    }
    // While a finish is running, a progress bar shows and the finish button below is disabled, so
    // it cannot be started twice.
    if (waiting.working) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    Button(onClick = { pendingRecovery.finish() }, enabled = !waiting.working) {
        Text(stringResource(R.string.finish_recovery))
    }
}

/**
 * Swap form: picks two mints, takes an amount, decides where the amount is drawn from, requests a
 * quote and renders whatever SwapController reports. The inputs live in rememberSaveable state, so
 * they survive configuration changes. They are kept as MutableState objects so that
 * quoteFromSwapTab reads their values at click time.
 */
@Composable
fun SwapTab(
    swap: SwapController,
    snapshot: IdentitySnapshot?,
    address: String,
    onSend: (SwapRepository.Plan) -> Unit,
    hardware: Boolean = false,
    /** The purse's on-chain holding, so the amount names its source;
     *  [spendable] is what a swap can draw from the purse. Null means the purse
     *  is not loaded, and the amount then comes from the key. */
    purse: ULong? = null,
    spendable: ULong? = null,
    /** The purse's exit terms. */
    terms: PurseTerms? = null,
    /** The key wallet's own holdings, offered in the token picker. */
    held: List<PortfolioRow> = emptyList(),
) {
    // BONN_MINT may be null; then both mints start as wrapped SOL, and the quote button stays
    // disabled until one is changed, because the two trimmed mints are equal.
    val fromState = rememberSaveable {
        mutableStateOf(Endpoints.BONN_MINT ?: Endpoints.WSOL_MINT)
    }
    val toState = rememberSaveable {
        mutableStateOf(Endpoints.WSOL_MINT)
    }
    val amountState = rememberSaveable { mutableStateOf("") }
    var fromMint by fromState
    var toMint by toState
    var amount by amountState
    // ready only checks that some text is present; whether it parses is left to parseBonn,
    // swapFrom and the controller.
    val ready = amount.isNotBlank()
    Text(stringResource(R.string.swap_title), style = MaterialTheme.typography.headlineSmall)
    // Picking a mint means reading raw addresses; a picker shows names instead.
    // Both are always reachable.
    var useMints by rememberSaveable { mutableStateOf(false) }
    // Both picking modes edit the same two mint states, so switching between them keeps the chosen
    // mints.
    val items = swapTokens(held, Endpoints.BONN_MINT, tokenName())
    if (useMints) {
        MintField(fromMint, { fromMint = it }, R.string.swap_from_label, !swap.busy)
        MintField(toMint, { toMint = it }, R.string.swap_to_label, !swap.busy)
    } else {
        TokenPicker(R.string.swap_from_label, fromMint, items, !swap.busy) { fromMint = it }
        TokenPicker(R.string.swap_to_label, toMint, items, !swap.busy) { toMint = it }
    }
    TextButton(onClick = { useMints = !useMints }, enabled = !swap.busy) {
        Text(
            stringResource(
                if (useMints) R.string.swap_pick_by_name else R.string.swap_pick_by_mint,
            ),
        )
    }
    OutlinedTextField(
        value = amount,
        onValueChange = { amount = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !swap.busy,
        label = { Text(stringResource(R.string.swap_amount_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    // The amount can draw on the purse only for the purse's own mint with an identity and a
    // loaded purse; otherwise it comes from the key.
    val plainAmount = if (snapshot?.identityAddress != null &&
            fromMint.trim() == Endpoints.BONN_MINT
        ) {
            parseBonn(amount)
        } else {
            null
        }
    // swapFrom decides the source only when the amount parsed as BONN and both purse and spendable
    // are loaded; any missing piece means the key pays. For example, typing "abc" makes parseBonn
    // return null, so the source is Key.
    val from = if (plainAmount != null && purse != null && spendable != null) {
        swapFrom(plainAmount, spendable, purse, terms)
    } else {
        SwapFrom.Key
    }
    // A Short source names how much is available and also blocks the quote button; other non-Purse
    // sources may show the needs-SOL hint, as decided by showsNeedsSol.
    when (from) {
        SwapFrom.Purse -> Unit
        is SwapFrom.Short -> Text(
            stringResource(R.string.money_short, tokenAmount(from.available)),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        else -> if (showsNeedsSol(ready, from)) {
            Text(
                stringResource(R.string.swap_needs_sol),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    if (hardware) {
        Text(
            stringResource(R.string.ledger_swap_blind),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Quoting needs an idle controller, an amount, two non-blank mints that differ after trimming,
    // and a source that is not Short.
    Button(
        // The quote names the source worked out above: the key, the purse, or a move out of it.
        onClick = { quoteFromSwapTab(swap, address, snapshot, from, fromState, toState, amountState) },
        enabled = !swap.busy &&
            ready &&
            fromMint.isNotBlank() &&
            toMint.isNotBlank() &&
            fromMint.trim() != toMint.trim() &&
            from !is SwapFrom.Short,
    ) { Text(stringResource(R.string.swap_quote)) }
    // This shows whenever the amount is blank, the same condition that keeps the quote button
    // disabled.
    if (amount.isBlank()) {
        Text(
            stringResource(R.string.swap_needs_amount),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Each controller state draws its own block. Quoting, Moving and Sending show a progress bar.
    // Outcome states such as Sent, PartlyDone and Failed offer swap.clear to start again.
    when (val current = swap.state) {
        SwapController.State.Idle -> Unit
        SwapController.State.Quoting -> {
            Text(stringResource(R.string.swap_quoting), style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        SwapController.State.Moving -> {
            Text(stringResource(R.string.money_moving), style = MaterialTheme.typography.bodyMedium)
            if (hardware) {
                Text(
                    stringResource(R.string.money_working_ledger),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        SwapController.State.Sending -> {
            Text(stringResource(R.string.swap_sending), style = MaterialTheme.typography.bodyMedium)
            if (hardware) {
                Text(
                    stringResource(R.string.ledger_approve_swap),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is SwapController.State.Planned -> {
            // The plan handed to onSend comes from resendPlan applied to the Planned state, rather
            // than from current.plan directly.
            PlanBody(
                swap,
                current.plan,
                current.paying,
                current.moveFirst,
                yourAccount(hardware),
            ) { onSend(raltevio.wallet.swap.resendPlan(current)!!) }
        }
        is SwapController.State.AmountRefused -> {
            Text(
                amountProblemText(current.refused),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        is SwapController.State.PurseLocked -> {
            Text(
                stringResource(R.string.swap_purse_locked),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(R.string.swap_purse_locked_untouched),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
        is SwapController.State.DecimalsUnknown -> {
            Text(
                stringResource(R.string.swap_decimals_unknown),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        is SwapController.State.WithdrawalUnconfirmed -> {
            Text(
                stringResource(
                    R.string.swap_withdrawal_unconfirmed,
                    current.withdrawalSignature,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
        is SwapController.State.Device -> {
            LedgerProblemText(current.problem)
            // Retrying after a device problem sends the plan that resendPlan yields for the Device
            // state, through the same onSend path as a first send.
            Button(
                onClick = { onSend(raltevio.wallet.swap.resendPlan(current)!!) },
                enabled = !swap.busy,
            ) { Text(stringResource(R.string.ledger_try_again)) }
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
        is SwapController.State.Sent -> {
            // An error takes precedence; otherwise confirmed or pending picks the text, and both
            // show the signature.
            Text(
                if (current.error != null) {
                    stringResource(R.string.swap_sent_failed, current.error!!)
                } else if (current.confirmed) {
                    stringResource(R.string.swap_sent_confirmed, current.signature)
                } else {
                    stringResource(R.string.swap_sent_pending, current.signature)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
        is SwapController.State.PartlyDone -> {
            Text(
                stringResource(R.string.swap_partly_done, yourAccount(hardware), current.reason),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
        is SwapController.State.NoSponsoredAccountLeft -> {
            Text(
                stringResource(R.string.swap_no_sponsored_account_left, brandName(), tokenName()),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(current.reason, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
        is SwapController.State.Failed -> {
            Text(
                stringResource(R.string.swap_failed, current.reason),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
    }
}

// Readers and writers for the swap tab's input state.
private fun readFirstText(state: MutableState<String>): String = state.value
private fun readSecondText(state: MutableState<String>): String = state.value
private fun readThirdText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Label of the button that switches between picking from the list and pasting an address. */
@Composable
private fun swapTabLabel(state: MutableState<Boolean>, scope: RowScope) {
    // A true flag shows the pick-from-list label; false shows the paste-address label.
    Text(stringResource(if (readFlag(state)) R.string.swap_pick_from_list else R.string.swap_paste_address))
}

/** Asks the controller for a quote built from the swap tab's inputs, with a fixed slippage of 50 bps. */
private fun quoteFromSwapTab(
    controller: SwapController,
    authority: String,
    snapshot: IdentitySnapshot?,
    from: SwapFrom,
    inputMint: MutableState<String>,
    outputMint: MutableState<String>,
    amount: MutableState<String>,
) {
    // The mints are trimmed, but the amount text is passed as typed. The purse flag is true only
    // for SwapFrom.Purse, and a move is passed only for SwapFrom.MoveFirst, so Key and Short send
    // neither.
    controller.quote(
        SwapController.Draft(
            authority,
            snapshot?.identityAddress,
            readFirstText(inputMint).trim(),
            readSecondText(outputMint).trim(),
            readThirdText(amount),
            DEFAULT_SLIPPAGE_BPS,
            from == SwapFrom.Purse,
            (from as? SwapFrom.MoveFirst)?.move,
        ),
    )
}

/**
 * Passes the plan of a Planned state to function; any other state fails the cast with
 * ClassCastException.
 */
private fun onPlannedState(function: (plan: SwapRepository.Plan) -> Unit, state: SwapController.State) {
    function((state as SwapController.State.Planned).plan)
}

/**
 * Passes the plan of a Device state to function; any other state fails the cast with
 * ClassCastException.
 */
private fun onDeviceState(function: (plan: SwapRepository.Plan) -> Unit, state: SwapController.State) {
    function((state as SwapController.State.Device).plan)
}

/** Renders a swap plan: the reason it can't go ahead, or its quote, breakdown and actions. */
@Composable
private fun PlanBody(
    swap: SwapController,
    plan: SwapRepository.Plan,
    paying: SwapController.Paying?,
    moveFirst: TopUp.Move?,
    ownAccount: String,
    onSend: () -> Unit,
) {
    // NoRoute, PurseLockedDuringRotation and BelowWithdrawalMinimum explain why no swap is
    // offered. Atomic and TwoStep show the quote and details, plus a send button when the
    // transaction fits.
    when (plan) {
        is SwapRepository.Plan.NoRoute -> {
            Text(stringResource(R.string.swap_no_route, plan.reason), style = MaterialTheme.typography.bodyMedium)
            // The note appears only while the active network is a test network.
            if (ActiveNetwork.config.isTestNetwork()) {
                Text(stringResource(R.string.swap_devnet_note), style = MaterialTheme.typography.bodySmall)
            }
        }
        is SwapRepository.Plan.PurseLockedDuringRotation -> {
            Text(stringResource(R.string.swap_purse_locked), style = MaterialTheme.typography.bodyMedium)
            // The same once-a-second countdown as the rotation banner, measured to the plan's
            // effectiveAt.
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
            // A null shortfall counts as zero, so no warning shows and sending is not blocked by
            // it.
            val keyShortfall = plan.keyShortfallLamports ?: 0L
            Breakdown { atomicPlanBody(plan, moveFirst) }
            if (keyShortfall > 0L) {
                // Lamports are shown with SOL's 9 decimals.
                Text(
                    stringResource(R.string.swap_key_short, tokens(keyShortfall.toULong(), Endpoints.SOL_DECIMALS)),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            when {
                // Size is checked first. An oversized plan shows too-large even when the key is
                // also short. A shortfall alone hides send, with its warning shown above. Only a
                // plan that fits and is funded offers send.
                !plan.size.fits -> Text(stringResource(R.string.swap_too_large), style = MaterialTheme.typography.bodyMedium)
                keyShortfall > 0L -> {}
                else -> Button(onClick = onSend, enabled = !swap.busy) { Text(stringResource(R.string.swap_send)) }
            }
            TextButton(onClick = { swap.clear() }) { Text(stringResource(R.string.swap_cancel)) }
        }
        is SwapRepository.Plan.TwoStep -> {
            PayGetLine(paying, plan.quote, plan.outputDecimals)
            Breakdown { twoStepPlanBody(plan, ownAccount, moveFirst) }
            // A two-step plan depends only on its swap transaction fitting; it has no
            // key-shortfall check.
            if (plan.swapSize.fits) {
                Button(onClick = onSend, enabled = !swap.busy) { Text(stringResource(R.string.swap_send)) }
            } else {
                Text(stringResource(R.string.swap_too_large), style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = { swap.clear() }) { Text(stringResource(R.string.swap_cancel)) }
        }
    }
}

/** Body of an atomic plan: the quote, the fees, any sponsorship and the key rent. */
@Composable
private fun atomicPlanBody(plan: SwapRepository.Plan.Atomic, move: TopUp.Move?) {
    QuoteBody(plan.quote.minimumOut, plan.quote.priceImpact, plan.outputDecimals)
    MoveFeeLine(move)
    // withdrawalFee is unsigned, so this line appears only for a nonzero fee.
    if (plan.withdrawalFee > 0u) {
        Text(
            text = stringResource(
                R.string.swap_purse_fee,
                tokenAmount(plan.withdrawalFee),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    plan.sponsor?.let { SponsorshipBody(it) }
    KeyRentBody(plan.keyRentLamports)
}

/** Body of a two-step plan: the quote, the two-step note, the fees and the key rent. */
@Composable
private fun twoStepPlanBody(
    plan: SwapRepository.Plan.TwoStep,
    outputMintLabel: String,
    move: TopUp.Move?,
) {
    QuoteBody(plan.quote.minimumOut, plan.quote.priceImpact, plan.outputDecimals)
    // PlanBody passes its ownAccount text here as outputMintLabel, so the note names the user's
    // account.
    Text(
        text = stringResource(R.string.swap_two_step, outputMintLabel),
        style = MaterialTheme.typography.bodySmall,
    )
    MoveFeeLine(move)
    if (plan.withdrawalFee > 0u) {
        Text(
            text = stringResource(
                R.string.swap_purse_fee,
                tokenAmount(plan.withdrawalFee),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The sponsorship note always shows for a two-step plan, while the BONN-account line depends
    // on withdrawalSponsor.createsBonnAccount.
    Text(
        text = stringResource(R.string.swap_two_step_sponsored, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    if (plan.withdrawalSponsor.createsBonnAccount) {
        Text(
            text = stringResource(
                R.string.swap_sponsored_bonn_account,
                brandName(),
                tokenName(),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    KeyRentBody(plan.keyRentLamports)
}

/**
 * Shows the headline line: what is paid and what is received, or only what is received when paying
 * is null. For example, outAmount 2_500_000 with 6 decimals for the BONN mint reads 2.5 followed
 * by the token name in an English locale.
 */
@Composable
private fun PayGetLine(
    paying: SwapController.Paying?,
    quote: JupiterSwap.Quote,
    decimals: Int?,
) {
    // Without the output decimals the amount is shown in base units.
    val out =
        if (decimals == null) stringResource(R.string.swap_base_units, count(quote.outAmount))
        else "${tokens(quote.outAmount, decimals)} ${mintLabel(quote.outputMint)}"
    val line =
        if (paying != null)
            stringResource(
                R.string.swap_pay_get,
                "${tokens(paying.baseUnits, paying.decimals)} ${mintLabel(paying.mint)}",
                out,
            )
        else stringResource(R.string.swap_quote_out, out)
    Text(text = line, style = MaterialTheme.typography.bodyLarge)
}

/** The purse's charge for a move, shown only when it is above zero. */
@Composable
private fun MoveFeeLine(move: TopUp.Move?) {
    if (move != null && move.fee > 0u) {
        Text(
            text = stringResource(R.string.money_move_fee, tokenAmount(move.fee)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** An expandable group of lines, hidden until its button is tapped. */
@Composable
fun Breakdown(content: @Composable () -> Unit) {
    // open is saveable, so an expanded breakdown stays open across configuration changes; the
    // button glyph switches with it.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { open = !open }) {
        Text(text = if (open) "\u25BE" else "\u25B8")
    }
    if (open) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            content()
        }
    }
}

@Composable
private fun RowScope.breakdownLabel(expanded: Boolean) {
    Text(
        stringResource(if (expanded) R.string.money_details_hide else R.string.money_details),
    )
}

@Composable
private fun QuoteBody(minimumOutBase: ULong, priceImpactPct: Double?, outDecimals: Int?) {
    // Without known decimals the amount is shown in raw base units.
    val text = outDecimals?.let { tokens(minimumOutBase, it) }
        ?: stringResource(R.string.swap_base_units, count(minimumOutBase))
    Text(stringResource(R.string.swap_quote_minimum, text), style = MaterialTheme.typography.bodySmall)
    // The impact line is left out when the quote carries no price impact.
    priceImpactPct?.let {
        Text(
            stringResource(R.string.swap_quote_impact, percent(it)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SponsorshipBody(sponsorship: SwapRepository.Sponsorship) {
    Text(
        stringResource(R.string.swap_sponsored, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    // Each sponsorship line is decided on its own flag, so none, one or both may appear.
    if (sponsorship.createsBonnAccount) {
        Text(
            stringResource(R.string.swap_sponsored_bonn_account, brandName(), tokenName()),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (sponsorship.fundsWsolAccount) {
        Text(
            stringResource(
                R.string.swap_sponsored_wsol_account,
                // Lamports carry 9 decimals.
                tokens(sponsorship.wsolRepaymentLamports.toULong(), decimals = Endpoints.SOL_DECIMALS),
                brandName(),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun KeyRentBody(lamports: Long) {
    // Zero or negative rent shows nothing; this also keeps a negative Long from reaching toULong.
    if (lamports <= 0L) return
    Text(
        stringResource(
            R.string.swap_key_rent,
            tokens(lamports.toULong(), decimals = Endpoints.SOL_DECIMALS),
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The two known mints get names; any other mint is shown as its raw address. If BONN_MINT is null,
 * its branch never matches a String.
 */
@Composable
fun mintLabel(mint: String): String = when (mint) {
    // Wrapped SOL mint.
    Endpoints.WSOL_MINT -> "SOL"
    Endpoints.BONN_MINT -> tokenName()
    else -> mint
}

@Composable
private fun MintField(
    value: String,
    onValue: (String) -> Unit,
    label: Int,
    enabled: Boolean,
) {
    // Monospace text, no autocorrect or capitalization, and an ASCII keyboard keep a typed or
    // pasted address exactly as entered.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(stringResource(label)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
        ),
    )
}

@Composable
private fun TokenPicker(
    labelId: Int,
    mint: String,
    choices: List<SwapToken>,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    // A label on the left and a button on the right that opens a dropdown of the choices.
    var expanded by remember { mutableStateOf(false) }
    // expanded uses remember, not rememberSaveable, so an open menu closes after a configuration
    // change.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(labelId), style = MaterialTheme.typography.bodyLarge)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { expanded = true }, enabled = enabled) {
                // Known tokens show their label; anything else falls back to the mint's label.
                val symbol = choices.firstOrNull { it.mint == mint.trim() }?.label
                    ?: mintLabel(mint.trim())
                Text(symbol, maxLines = 1)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Choosing an item closes the menu before passing its mint up through onPick.
                choices.forEach { token ->
                    DropdownMenuItem(
                        text = { Text(token.label) },
                        onClick = {
                            expanded = false
                            onPick(token.mint)
                        },
                    )
                }
            }
        }
    }
}

/** A BONN amount in base units, formatted with six decimals for the current locale. */
fun bonn(baseUnits: ULong): String = tokens(baseUnits, BONN_DECIMALS)

/** A token amount in base units with the given decimals, rounded down to at most nine
 *  fraction digits and formatted for the current locale. */
fun tokens(baseUnits: ULong, decimals: Int): String {
    // d only caps the displayed digits; movePointLeft still uses the full decimals. For example,
    // decimals 12 and 1_234_567_891_234 base units give 1.234567891234, which is cut down to
    // 1.234567891.
    val d = decimals.coerceIn(0, MAX_TOKEN_DIGITS)
    // Going through the unsigned string keeps ULong values above Long.MAX_VALUE positive in
    // BigDecimal.
    val value = BigDecimal(java.lang.Long.toUnsignedString(baseUnits.toLong()))
        .movePointLeft(decimals)
        .setScale(d, RoundingMode.DOWN)
        .stripTrailingZeros()
    // NumberFormat defaults to three fraction digits, so setting d is what lets all six BONN
    // decimals show. For example, 1_234_567 base units print as 1.234567 rather than 1.235.
    val fmt = NumberFormat.getNumberInstance(Locale.getDefault()).apply { maximumFractionDigits = d }
    return fmt.format(value)
}

/** A token amount in base units as a plain decimal string, without grouping and with
 *  trailing zeros stripped. */
fun tokensPlain(baseUnits: ULong, decimals: Int): String =
    BigDecimal(java.lang.Long.toUnsignedString(baseUnits.toLong()))
        .movePointLeft(decimals)
        .stripTrailingZeros()
        .toPlainString()

/** A whole number formatted for the current locale. */
fun count(value: Long): String =
    NumberFormat.getNumberInstance(Locale.getDefault()).format(value)

/** An unsigned whole number formatted for the current locale. */
fun count(value: ULong): String {
    val fmt = NumberFormat.getNumberInstance(Locale.getDefault())
    // Building a BigInteger from the unsigned string makes ULong.MAX_VALUE format as
    // 18,446,744,073,709,551,615 in an English locale instead of as -1.
    return fmt.format(BigInteger(java.lang.Long.toUnsignedString(value.toLong())))
}

/**
 * The argument is a fraction: the percent instance multiplies by 100, so 0.01234 shows as 1.23% in
 * an English locale, with at most two fraction digits.
 */
fun percent(fraction: Double): String {
    val fmt = NumberFormat.getPercentInstance(Locale.getDefault()).apply { maximumFractionDigits = 2 }
    return fmt.format(fraction)
}

@Composable
fun duration(seconds: Long): String {
    // Only the largest whole unit is shown, and the rest is truncated. For example, 90061 seconds
    // reads as 1 day, 7200 as 2 hours and 59 as 59 seconds; a negative input becomes 0 seconds.
    val s = seconds.coerceAtLeast(0L)
    val d = s / DAY
    if (d > 0) return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_days, d.toInt(), d.toInt())
    val h = s / HOUR
    if (h > 0) return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_hours, h.toInt(), h.toInt())
    val m = s / MINUTE
    if (m > 0) return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_minutes, m.toInt(), m.toInt())
    return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_seconds, s.toInt(), s.toInt())
}

/** Parse a human "1.5" into base units with the asset's decimals; null if unparseable. */
fun String.toBaseUnits(decimals: Int): ULong? =
    (AmountInput.parse(this, decimals) as? AmountParse.Amount)?.baseUnits

/** Wall-clock seconds, refreshed every [periodMillis]. */
@Composable
fun rememberNowSeconds(periodMillis: Long = 1000): Long {
    // Seeded with the current time, so the first frame already has a value before the loop runs.
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on periodMillis, so a new period restarts the loop. Leaving composition cancels the
    // coroutine, which ends the endless loop. Each write recomposes every reader of the returned
    // value.
    LaunchedEffect(periodMillis) {
        while (true) {
            now.longValue = System.currentTimeMillis() / 1000
            delay(periodMillis)
        }
    }
    return now.longValue
}
