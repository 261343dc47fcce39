package raltevio.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.PortfolioRow
import raltevio.wallet.swap.SwapController
import raltevio.wallet.swap.SwapRepository
import raltevio.wallet.swap.showsNeedsSol
import raltevio.wallet.swap.swapTokens
import raltevio.wallet.you.PurseTerms
import raltevio.wallet.you.SwapFrom
import raltevio.wallet.you.swapFrom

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
    // The from-mint defaults to the purse's mint when one is configured. Otherwise it defaults to
    // the same fixed mint as the to-mint, so both sides start equal and the quote button stays
    // disabled until one side changes. rememberSaveable keeps both choices across recreation.
    var fromMint by rememberSaveable {
        mutableStateOf(Endpoints.BONN_MINT ?: "So11111111111111111111111111111111111111112")
    }
    var toMint by rememberSaveable {
        mutableStateOf("So11111111111111111111111111111111111111112")
    }
    var amount by rememberSaveable { mutableStateOf("") }
    // This only checks that the amount is not blank; it does not check that it parses. Parsing
    // happens in parseBonn or in the controller after the quote is pressed.
    val ready = amount.isNotBlank()
    Text(stringResource(R.string.swap_title), style = MaterialTheme.typography.headlineSmall)
    // Picking a mint means reading raw addresses; a picker shows names instead.
    // Both are always reachable.
    var useMints by rememberSaveable { mutableStateOf(false) }
    // Both pickers share one list, so any token can sit on either side. Choosing the same mint
    // twice is blocked by the button's enabled check, not by the list.
    val items = swapTokens(held, Endpoints.BONN_MINT, tokenName())
    if (useMints) {
        MintField(fromMint, { fromMint = it }, R.string.swap_from_label, !swap.busy)
        MintField(toMint, { toMint = it }, R.string.swap_to_label, !swap.busy)
    } else {
        TokenPicker(R.string.swap_from_label, fromMint, items, !swap.busy) { fromMint = it }
        TokenPicker(R.string.swap_to_label, toMint, items, !swap.busy) { toMint = it }
    }
    // The toggle is disabled while busy, like the fields, so the inputs cannot change under a
    // running request.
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
            // If the amount does not parse, the null result falls through to SwapFrom.Key below.
            // The purse is then not consulted at all.
            parseBonn(amount)
        } else {
            null
        }
    // The purse is weighed only when the amount, the holding and the spendable figure are all
    // known. A purse that is still loading counts as Key, not Short.
    val from = if (plainAmount != null && purse != null && spendable != null) {
        swapFrom(plainAmount, spendable, purse, terms)
    } else {
        SwapFrom.Key
    }
    // Purse needs no notice. Short names what is available, and the button is disabled for it.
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
    // This notice is shown up front on every hardware swap, before any state is reached.
    if (hardware) {
        Text(
            stringResource(R.string.ledger_swap_blind),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Button(
        onClick = {
            if (snapshot?.identityAddress != null &&
                fromMint.trim() == Endpoints.BONN_MINT &&
                from != SwapFrom.Key
            ) {
                // The button is disabled for Short and this branch excludes Key. The cast
                // therefore relies on every other SwapFrom case being a Reachable.
                val om = from as SwapFrom.Reachable
                // This repeats the identity and mint checks that produced plainAmount. A non-Key
                // source therefore always comes with a non-null identity address, which the !!
                // below depends on.
                swap.quoteAndPlanFromPurse(
                    fromMint = fromMint,
                    toMint = toMint,
                    amount = amount.trim(),
                    available = om.available,
                    account = address,
                    goodsAddress = snapshot.identityAddress!!,
                )
            } else {
                // The key path ignores purse, spendable and terms.
                swap.quoteAndPlan(
                    fromMint = fromMint,
                    toMint = toMint,
                    amount = amount.trim(),
                    account = address,
                )
            }
        },
        enabled = !swap.busy &&
            ready &&
            fromMint.isNotBlank() &&
            toMint.isNotBlank() &&
            fromMint.trim() != toMint.trim() &&
            from !is SwapFrom.Short,
    ) { Text(stringResource(R.string.swap_quote)) }
    // This hint pairs with the disabled button, so a blank amount explains why quoting is
    // unavailable.
    if (amount.isBlank()) {
        Text(
            stringResource(R.string.swap_needs_amount),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Quoting, Moving and Sending are in-flight states and offer no way back. The other finished
    // states offer swap.clear to start over, except AmountRefused and DecimalsUnknown.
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
            // Sending rebuilds the plan from this state through resendPlan. It relies on that
            // returning a plan for a Planned state.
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
            // The retry resends the same plan without quoting again, and it is disabled while busy
            // so it cannot be sent twice. Starting over goes back through clear.
            LedgerProblemText(current.problem)
            Button(
                onClick = { onSend(raltevio.wallet.swap.resendPlan(current)!!) },
                enabled = !swap.busy,
            ) { Text(stringResource(R.string.ledger_try_again)) }
            TextButton(onClick = { swap.clear() }) {
                Text(stringResource(R.string.swap_again))
            }
        }
        is SwapController.State.Sent -> {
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
            // The account wording follows hardware, matching the account named in PlanBody.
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
