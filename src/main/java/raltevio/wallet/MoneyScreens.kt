package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.ffi.derivePurseAddress
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.nft.NftController
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.Holders
import raltevio.wallet.send.SendController
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.solanapay.SolanaPayController
import raltevio.wallet.swap.SwapController
import raltevio.wallet.you.Load
import raltevio.wallet.you.YouController

/**
 * The Money tab: the portfolio with the ways to send, receive, swap and see NFTs, and the
 * Balance with its moves out and in. The sub-view is [AppShell.moneyView], so back walks it
 * through [BackRouting.money].
 */
@Composable
fun MoneyTab(
    shell: AppShell,
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
    portfolio: PortfolioController,
    swap: SwapController,
    send: SendController,
    nfts: NftController,
    solanaPay: SolanaPayController,
    identity: IdentitySnapshot?,
    you: YouController,
    placeholderNote: PlaceholderNote,
) {
    val signer = controller.signer
    val overview = { shell.moneyView = AppShell.MoneyView.OVERVIEW }
    val card = identity?.identityAddress
    // Keyed on the address and the identity, so a new account is valued afresh and the Balance,
    // the identity's purse, counts once the identity is known.
    val holders = remember(screen.address, card) {
        Holders(listOf(screen.address), listOfNotNull(Endpoints.BONN_MINT?.let { mint -> card?.let { derivePurseAddress(it, mint) } }))
    }
    // A swap that landed moved money, out of the Balance too: read it and the portfolio again, as
    // the Balance's own moves do, so the next amount is weighed against what is there now.
    val swapped = swap.state
    LaunchedEffect(swapped) {
        if ((swapped is SwapController.State.Sent && swapped.confirmed) || swapped is SwapController.State.PartlyDone) {
            signer?.let { you.readMoney(it.address, card) }
            portfolio.refresh(holders)
        }
    }
    Scrolling {
        when (shell.moneyView) {
            AppShell.MoneyView.OVERVIEW -> {
                PlaceholderNoteCard(placeholderNote)
                PortfolioSection(portfolio, holders)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { shell.moneyView = AppShell.MoneyView.SEND }) {
                        Text(stringResource(R.string.send_title))
                    }
                    OutlinedButton(onClick = { shell.moneyView = AppShell.MoneyView.RECEIVE }) {
                        Text(stringResource(R.string.receive_title))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { shell.moneyView = AppShell.MoneyView.SWAP }) {
                        Text(stringResource(R.string.swap_title))
                    }
                    OutlinedButton(onClick = { shell.moneyView = AppShell.MoneyView.NFTS }) {
                        Text(stringResource(R.string.nft_title))
                    }
                }
                // The Balance belongs to the identity, and moving needs the account's signer.
                if (card != null && signer != null) {
                    HorizontalDivider()
                    Balance(you, signer, card, screen.hardware)
                }
            }
            AppShell.MoneyView.SEND ->
                SendScreen(
                    send,
                    screen.address,
                    identity?.identityAddress,
                    onSign = { plan -> signer?.let { send.execute(plan, it) } },
                    onBack = {
                        send.clear()
                        overview()
                    },
                    hardware = screen.hardware,
                    // A payment link goes to Solana Pay, whose screen then takes the shell's place.
                    onRequestLink = { solanaPay.offer(it) },
                )
            AppShell.MoneyView.RECEIVE -> ReceiveScreen(screen.address, overview)
            AppShell.MoneyView.SWAP -> {
                // As on the send screen, Back waits while a swap or its move out of the Balance runs.
                TextButton(onClick = {
                    swap.clear()
                    overview()
                }, enabled = !swap.busy) { Text(stringResource(R.string.back_button)) }
                SwapTab(
                    swap,
                    identity,
                    screen.address,
                    onSend = { plan -> signer?.let { swap.execute(plan, it) } },
                    hardware = screen.hardware,
                    purse = (you.purse as? Load.Ready)?.value,
                    spendable = (you.spendable as? Load.Ready)?.value,
                    terms = you.terms,
                    held = portfolioRows(portfolio),
                )
            }
            AppShell.MoneyView.NFTS -> NftScreen(nfts, screen.address, overview)
        }
    }
}

/** The rows of the last portfolio snapshot, for the swap's token picker. */
private fun portfolioRows(portfolio: PortfolioController) = when (val state = portfolio.state) {
    is PortfolioController.State.Ready -> state.snapshot.rows
    is PortfolioController.State.Failed -> state.snapshot?.rows.orEmpty()
    else -> emptyList()
}

/**
 * The Balance held for the identity [card]: what it holds, the rule for taking money out, and the
 * move in progress. A withdrawal is quoted and a deposit planned before anything is signed.
 */
@Composable
private fun Balance(you: YouController, signer: AccountSigner, card: String, hardware: Boolean) {
    Text(stringResource(R.string.money_balance), style = MaterialTheme.typography.titleMedium)
    when (val purse = you.purse) {
        is Load.Ready -> Text(tokenAmount(purse.value), style = MaterialTheme.typography.headlineSmall)
        else -> LoadNote(purse) { you.readMoney(signer.address, card) }
    }
    Text(stringResource(R.string.money_balance_body), style = MaterialTheme.typography.bodySmall)
    // The rule for moving out: the least that may be moved, and what a move costs.
    when (val terms = you.terms) {
        null -> Text(stringResource(R.string.withdraw_rule_unknown), style = MaterialTheme.typography.bodySmall)
        else -> Text(
            "${stringResource(R.string.withdraw_rule)}: " +
                "${stringResource(R.string.swap_quote_minimum, tokenAmount(terms.minimum))}. " +
                stringResource(R.string.money_move_fee, tokenAmount(terms.fee)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    when (val move = you.move) {
        YouController.Move.Idle -> {
            AmountForm(R.string.withdraw_amount_label, R.string.withdraw_quote_button) {
                you.quoteWithdraw(signer, card, it)
            }
            AmountForm(R.string.money_deposit_amount_label, R.string.money_deposit_button) {
                you.planDeposit(signer, card, it)
            }
        }
        is YouController.Move.Working -> {
            Text(stringResource(R.string.money_working), style = MaterialTheme.typography.bodyMedium)
            if (hardware) Text(stringResource(R.string.money_working_ledger), style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        is YouController.Move.Quoted -> {
            Text(stringResource(R.string.withdraw_quote), style = MaterialTheme.typography.titleSmall)
            Text(tokenAmount(move.quote.amount), style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(R.string.money_move_fee, tokenAmount(move.quote.fee)), style = MaterialTheme.typography.bodySmall)
            Text(move.quote.destination, style = MaterialTheme.typography.bodySmall)
            Confirm(R.string.withdraw_confirm, { you.confirmWithdraw(signer) }, you::clearMove)
        }
        is YouController.Move.DepositPlanned -> {
            Text(stringResource(R.string.money_deposit_quote), style = MaterialTheme.typography.titleSmall)
            Text(tokenAmount(move.planned.amount), style = MaterialTheme.typography.bodyLarge)
            Confirm(R.string.money_move_to_balance, { you.confirmDeposit(signer) }, you::clearMove)
        }
        is YouController.Move.Done -> Outcome(you) {
            Text(
                stringResource(if (move.landed) R.string.money_done else R.string.money_sent),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(move.signature, style = MaterialTheme.typography.bodySmall)
        }
        is YouController.Move.Failed -> Outcome(you) {
            Text(stringResource(R.string.money_failed), color = MaterialTheme.colorScheme.error)
            Text(move.reason, style = MaterialTheme.typography.bodySmall)
        }
        YouController.Move.NeedsPass -> Outcome(you) {
            Text(stringResource(R.string.load_needs_pass), style = MaterialTheme.typography.bodyMedium)
        }
        is YouController.Move.Device -> Outcome(you) { LedgerProblemText(move.problem) }
    }
}

/** An amount of the token, typed and handed on in base units once it parses. */
@Composable
private fun AmountForm(label: Int, button: Int, onAmount: (ULong) -> Unit) {
    var typed by rememberSaveable { mutableStateOf("") }
    val amount = parseBonn(typed.trim())
    OutlinedTextField(
        value = typed,
        onValueChange = { typed = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
    )
    Button(onClick = { amount?.let(onAmount) }, enabled = amount != null && amount > 0uL) {
        Text(stringResource(button))
    }
}

@Composable
private fun Confirm(label: Int, onConfirm: () -> Unit, onCancel: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onConfirm) { Text(stringResource(label)) }
        TextButton(onClick = onCancel) { Text(stringResource(R.string.solpay_cancel)) }
    }
}

/** A finished move, kept on screen until it is dismissed. */
@Composable
private fun Outcome(you: YouController, content: @Composable () -> Unit) {
    content()
    TextButton(onClick = you::clearMove) { Text(stringResource(R.string.web_dismiss)) }
}
