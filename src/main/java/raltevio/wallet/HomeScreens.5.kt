package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.swap.JupiterSwap
import raltevio.wallet.swap.SwapController
import raltevio.wallet.swap.SwapRepository
import raltevio.wallet.you.TopUp

/** Body of an atomic plan: the quote, the fees, any sponsorship and the key rent. */
@Composable
private fun atomicPlanBody(plan: SwapRepository.Plan.Atomic, move: TopUp.Move?) {
    QuoteBody(plan.quote.minimumOut, plan.quote.priceImpact, plan.outputDecimals)
    MoveFeeLine(move)
    if (plan.withdrawalFee > 0u) {
        Text(
            text = stringResource(
                R.string.swap_purse_fee,
                plan.withdrawalFee.tokenAmount(),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // With no sponsor, no sponsorship line is drawn.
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
    Text(
        text = stringResource(R.string.swap_two_step, outputMintLabel),
        style = MaterialTheme.typography.bodySmall,
    )
    MoveFeeLine(move)
    if (plan.withdrawalFee > 0u) {
        Text(
            text = stringResource(
                R.string.swap_purse_fee,
                plan.withdrawalFee.tokenAmount(),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // A two-step plan always shows the sponsorship note, unlike the atomic plan, where the sponsor
    // may be absent.
    Text(
        text = stringResource(R.string.swap_two_step_sponsored, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    // The extra account line appears only when sponsorship also creates the account.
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
 * Shows one line of what is paid and what is received for a quote.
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
    // With a known paying side both amounts are shown; otherwise only what is received.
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
    // A null move or a zero fee draws nothing, so free moves add no line.
    if (move != null && move.fee > 0u) {
        Text(
            text = stringResource(R.string.money_move_fee, move.fee.tokenAmount()),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** An expandable group of lines, hidden until its button is tapped. */
@Composable
fun Breakdown(content: @Composable () -> Unit) {
    // rememberSaveable keeps the open state across configuration changes and process recreation,
    // so an opened breakdown stays open; it always starts closed.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { open = !open }) {
        // The down triangle marks an open group and the right triangle a closed one.
        Text(text = if (open) "\u25BE" else "\u25B8")
    }
    if (open) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            content()
        }
    }
}
