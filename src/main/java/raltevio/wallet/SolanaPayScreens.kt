/*
 * Draws the Solana Pay flow in Compose, choosing what to show from the controller's current state
 * each time it recomposes. SolanaPayScreen is the entry point: Asking offers Continue, which calls
 * fetch; Review offers Sign, which calls approve with the signer; Device offers backToReview; Sent
 * and Failed end with a Done button that calls onClose. The review itself is built from the
 * decoded transaction: ReviewBody stacks the requester, top-up lines, one ActionText per action,
 * writability, fee, cosigner and program lines. warns, programName and problemText turn decoded
 * values into a colour or a sentence, and solAmount and amount format base units through tokens.
 */
package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import raltevio.wallet.ffi.ProgramKind
import raltevio.wallet.ffi.RequestAction
import raltevio.wallet.signer.TransactionSigner
import raltevio.wallet.solanapay.Problem
import raltevio.wallet.solanapay.SolanaPayController
import raltevio.wallet.solanapay.TransactionRequests

/** Everything a Solana Pay link puts on screen, driven by the controller's state. */
@Composable
fun SolanaPayScreen(
    solanaPay: SolanaPayController,
    address: String,
    signer: TransactionSigner?,
    hardware: Boolean,
    onClose: () -> Unit,
    /** Identity handed on to the top-up lines of the review. */
    identity: String? = null,
) {
    // Back closes the payment only where BackRouting says it may. Idle renders nothing and leaves
    // Back to the wallet.
    BackHandler(enabled = solanaPay.state != SolanaPayController.State.Idle) {
        // While the handler is enabled it takes every Back press, so when closesPayment returns
        // false, Back does nothing here rather than reaching the wallet.
        if (BackRouting.closesPayment(solanaPay.state)) onClose()
    }
    // The title sits outside the when, so it is drawn in every state, Idle included.
    Text(stringResource(R.string.solpay_title), style = MaterialTheme.typography.headlineSmall)
    // The state is read once into a local, so every branch works from the same value and smart
    // casts to its subtype.
    when (val state = solanaPay.state) {
        SolanaPayController.State.Idle -> {}

        // Opening has no link data yet, so only a progress line is shown.
        SolanaPayController.State.Opening -> {
            Working(stringResource(R.string.solpay_opening))
        }

        // What came in the link, shown to the person; nothing is fetched until they choose Continue.
        is SolanaPayController.State.Asking -> {
            Requester(state.opened)
            // The host is put into the Continue sentence, so the person sees whom the fetch will
            // contact before agreeing.
            Text(
                stringResource(R.string.solpay_continue_body, state.opened.host),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Nothing to sign yet, so Continue is enabled even without a signer.
            Choice(stringResource(R.string.solpay_continue), { solanaPay.fetch(state.opened, address) },
                onClose)
        }

        is SolanaPayController.State.Fetching -> {
            // The host stays on the screen while the transaction is fetched.
            Requester(state.opened)
            Working(stringResource(R.string.solpay_fetching, state.opened.host))
        }

        is SolanaPayController.State.Review -> {
            // identity and hardware are passed only for the top-up lines. Sign is guarded twice:
            // the button is disabled without a signer, and the click lambda does nothing through
            // signer?.let if it fires anyway.
            ReviewBody(state.review, identity, hardware)
            // Sign stays disabled without a signer; the other button closes the screen.
            Choice(stringResource(R.string.solpay_sign), { signer?.let { solanaPay.approve(state.review, it) } },
                onClose, signer != null)
        }

        is SolanaPayController.State.Sending -> {
            // Sending reaches the opened link through the review, since this state keeps the
            // review rather than a separate opened value.
            Requester(state.review.opened)
            Working(stringResource(R.string.solpay_sending))
            // With a hardware signer, an extra line asks the person to act on the device while the
            // send waits.
            if (hardware) Text(stringResource(R.string.solpay_ledger), style = MaterialTheme.typography.bodySmall)
        }

        is SolanaPayController.State.Sent -> {
            // The branches are checked in order, so a chain error wins even if landed is also
            // true, and linkedThisWallet only matters once the transaction has landed. For
            // example, error null and landed false falls through to the pending sentence with the
            // signature.
            Text(
                when {
                    // What the chain refused, when it refused the send.
                    state.error != null -> stringResource(R.string.solpay_chain_refused, state.error)
                    state.landed && state.linkedThisWallet -> stringResource(R.string.solpay_linked)
                    state.landed -> stringResource(R.string.solpay_landed)
                    else -> stringResource(R.string.solpay_pending, state.signature)
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // Every Sent outcome, refused or landed, ends with the same Done button that closes
            // the screen.
            Button(onClick = onClose) { Text(stringResource(R.string.done)) }
        }

        is SolanaPayController.State.Device -> {
            // Try again returns to the review.
            LedgerProblemText(state.problem)
            // The kept review is handed back to the controller, and Decline still closes instead.
            Choice(stringResource(R.string.solpay_try_again), { solanaPay.backToReview(state.review) },
                onClose)
        }

        is SolanaPayController.State.Failed -> {
            // problemText receives the detail so that the problems carrying server or node text
            // can include it.
            Text(
                problemText(state.problem, state.detail),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(onClick = onClose) { Text(stringResource(R.string.done)) }
        }
    }
}

/** A line of progress text over an indeterminate bar. */
@Composable
private fun Working(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

/** A primary action beside a text button that closes the screen. */
@Composable
private fun Choice(primary: String, onPrimary: () -> Unit, onClose: () -> Unit, enabled: Boolean = true) {
    // Only the primary button follows enabled; Decline is always enabled, so the screen can be
    // left from every state that uses Choice.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(onClick = onPrimary, enabled = enabled) { Text(primary) }
        TextButton(onClick = onClose) { Text(stringResource(R.string.decline)) }
    }
}

/**
 * Shows who is asking: a fixed From label, the host in large type, a host-dependent line, and the
 * link's label.
 */
@Composable
private fun Requester(opened: TransactionRequests.Opened) {
    // The second line depends on whether the host is flagged fromRaltevio.
    Text(stringResource(R.string.solpay_from), style = MaterialTheme.typography.labelMedium)
    Text(opened.host, style = MaterialTheme.typography.headlineMedium)
    Text(
        if (opened.fromRaltevio) stringResource(R.string.solpay_raltevio_host, brandName())
        else stringResource(R.string.solpay_other_host),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The label, when the link carries one.
    opened.label?.let {
        // A link without a label adds no line at all, rather than an empty one.
        Text(stringResource(R.string.solpay_label, it), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Lays out the review from top to bottom in the order shown: requester and message, top-ups,
 * actions, warnings, writability, fee, cosigners, lookup tables, programs, then the closing note.
 */
@Composable
private fun ReviewBody(review: TransactionRequests.Review, identity: String?, hardware: Boolean) {
    val reviewed = review.reviewed
    Requester(review.opened)

    review.message?.let {
        // The host's message is quoted together with the host name, so it reads as the requester's
        // words; it is skipped when the request carries none.
        Text(stringResource(R.string.solpay_says, review.opened.host, it), style = MaterialTheme.typography.bodyMedium)
    }

    HorizontalDivider()
    Text(stringResource(R.string.solpay_review_title), style = MaterialTheme.typography.titleMedium)

    TopUpLines(reviewed.actions, identity, hardware)

    // What it does, in words, one line per action.
    Text(stringResource(R.string.solpay_what_it_does), style = MaterialTheme.typography.labelLarge)
    // Each action gets its own ActionText, which also chooses that line's colour through warns.
    reviewed.actions.forEach { ActionText(it) }

    // A single warning, naming the host, appears if any program is UNKNOWN, however many unknown
    // programs there are.
    if (reviewed.programs.any { it.kind == ProgramKind.UNKNOWN }) {
        Text(
            stringResource(R.string.solpay_unknown_warning, review.opened.host),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Stated either way.
    Text(
        stringResource(
            if (reviewed.walletWritable) R.string.solpay_writable else R.string.solpay_not_writable,
        ),
        style = MaterialTheme.typography.bodyMedium,
    )

    // The fee line receives the fee payer's address as well, because it is named whenever the
    // wallet is not the one paying.
    FeeText(reviewed.walletPaysFee, reviewed.feePayer, reviewed.priorityFeeLamports)

    // Other signers the transaction names.
    if (reviewed.cosigners.isNotEmpty()) {
        // Cosigners are joined with commas into one monospace line, so addresses keep a fixed
        // width.
        Text(
            stringResource(R.string.solpay_cosigned, reviewed.cosigners.joinToString(", ")),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }

    // This note appears only when the transaction uses lookup tables; accounts reached that way
    // show up in the action lines as lookup accounts.
    if (reviewed.usesLookupTables) {
        Text(stringResource(R.string.solpay_lookup_tables), style = MaterialTheme.typography.bodySmall)
    }

    Text(stringResource(R.string.solpay_programs), style = MaterialTheme.typography.labelLarge)
    // Every program the transaction calls is listed, known ones by name and unknown ones by id,
    // through programName.
    reviewed.programs.forEach { call ->
        Text(programName(call.kind, call.programId), style = MaterialTheme.typography.bodySmall)
    }

    HorizontalDivider()
    // The closing note follows a divider and is shown on every review.
    Text(stringResource(R.string.solpay_window), style = MaterialTheme.typography.bodySmall)
}

// Who pays the fee, and the priority fee when there is one.
@Composable
fun FeeText(walletPaysFee: Boolean, feePayer: String, priorityFeeLamports: ULong) {
    // The first line names the payer; the priority line appears only when there is a priority fee.
    // For example, with priorityFeeLamports 0 only "who pays" is shown, and with 5000 a second
    // line states 5000 lamports in SOL, naming feePayer when the wallet is not paying.
    Text(
        if (walletPaysFee) stringResource(R.string.solpay_fee_wallet)
        else stringResource(R.string.solpay_fee_other, feePayer),
        style = MaterialTheme.typography.bodyMedium,
    )
    if (priorityFeeLamports > 0UL) {
        Text(
            if (walletPaysFee) stringResource(R.string.solpay_priority_fee_wallet, solAmount(priorityFeeLamports))
            else stringResource(R.string.solpay_priority_fee_other, solAmount(priorityFeeLamports), feePayer),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * SOL amounts are formatted by tokens with 8 + 1 = 9 decimal places, the lamport scale of SOL.
 */
@Composable
private fun solAmount(lamports: ULong): String =
    stringResource(R.string.send_sol_amount, tokens(lamports, 8 + 1))

// One sentence per decoded action. An account the request leaves unnamed reads as a lookup account,
// a mint it leaves unnamed as an unnamed token.
@Composable
fun ActionText(action: RequestAction) {
    // Both placeholder strings are resolved once before the when, because many branches need one
    // or both for any field the request leaves null.
    val unnamed = stringResource(R.string.solpay_lookup_account)
    val unnamedToken = stringResource(R.string.solpay_token_unnamed)
    val line = when (action) {
        is RequestAction.SolTransfer -> {
            val lamports = solAmount(action.lamports)
            // When the wallet itself sends, the sentence leaves out the sender and names only the
            // recipient.
            if (action.fromThisWallet) stringResource(R.string.solpay_sol_from_wallet, lamports, action.to ?: unnamed)
            else stringResource(R.string.solpay_sol_other, lamports, action.from ?: unnamed, action.to ?: unnamed)
        }

        is RequestAction.TokenTransfer -> {
            // amount falls back to raw base units when the mint's decimals are unknown.
            val amount = amount(action.amount, action.decimals)
            val mint = action.mint ?: unnamedToken
            if (action.byThisWallet) {
                stringResource(R.string.solpay_token_by_wallet, amount, mint, action.destination ?: unnamed)
            } else {
                stringResource(R.string.solpay_token_other, amount, mint, action.authority ?: unnamed, action.destination ?: unnamed)
            }
        }

        is RequestAction.CreateAccount -> {
            val lamports = solAmount(action.lamports)
            if (action.fromThisWallet) {
                stringResource(R.string.solpay_create_account_wallet, action.account ?: unnamed, action.owner, lamports)
            } else {
                stringResource(R.string.solpay_create_account_other, action.account ?: unnamed, action.owner, lamports, action.funder ?: unnamed)
            }
        }

        is RequestAction.Assign -> stringResource(R.string.solpay_assign, action.account ?: unnamed, action.owner)

        is RequestAction.Approve -> stringResource(
            if (action.byThisWallet) R.string.solpay_approve_wallet else R.string.solpay_approve_other,
            action.delegate ?: unnamed,
            amount(action.amount, action.decimals),
            action.mint ?: unnamedToken,
            action.source ?: unnamed,
        )

        is RequestAction.Revoke -> stringResource(R.string.solpay_revoke, action.source ?: unnamed)

        is RequestAction.SetAuthority -> {
            val account = action.account ?: unnamed
            val current = action.current ?: unnamed
            val newAuthority = action.newAuthority
            // A null new authority chooses a separate sentence without a new holder, instead of a
            // placeholder.
            if (newAuthority != null) stringResource(R.string.solpay_set_authority, account, current, newAuthority)
            else stringResource(R.string.solpay_set_authority_none, account, current)
        }

        is RequestAction.CloseAccount -> when {
            // The cases are checked in order, so the second branch only matches a close by this
            // wallet whose lamports go elsewhere; a close by anyone else uses the third sentence
            // whatever toThisWallet is.
            action.byThisWallet && action.toThisWallet -> stringResource(R.string.solpay_close_wallet_to_wallet, action.account ?: unnamed)
            action.byThisWallet -> stringResource(R.string.solpay_close_wallet_elsewhere, action.account ?: unnamed, action.destination ?: unnamed)
            else -> stringResource(R.string.solpay_close_other, action.account ?: unnamed, action.destination ?: unnamed)
        }

        is RequestAction.Burn -> stringResource(
            if (action.byThisWallet) R.string.solpay_burn_wallet else R.string.solpay_burn_other,
            amount(action.amount, action.decimals),
            action.mint ?: unnamedToken,
            action.account ?: unnamed,
        )

        is RequestAction.CreateTokenAccount ->
            if (action.paidByThisWallet) {
                // Owner and mint fall back to their own placeholders, and the payer is named only
                // when it is not this wallet.
                stringResource(R.string.solpay_create_token_account_wallet, action.owner ?: unnamed, action.mint ?: unnamedToken)
            } else {
                stringResource(R.string.solpay_create_token_account_other, action.owner ?: unnamed, action.mint ?: unnamedToken, action.payer ?: unnamed)
            }

        is RequestAction.Memo -> stringResource(R.string.solpay_memo, TransactionRequests.shown(action.text).orEmpty())

        is RequestAction.LinkKey ->
            // Linking this wallet names who approves it; linking another key names its new authority.
            if (action.isThisWallet) {
                // Two resources joined with a single space make one line naming the identity and
                // its existing authority.
                stringResource(R.string.solpay_link_this_wallet, action.identity) +
                    " " + stringResource(R.string.solpay_link_approved_by, action.existingAuthority)
            } else {
                stringResource(R.string.solpay_link_other, action.newAuthority, action.identity)
            }

        is RequestAction.Other ->
            stringResource(
                if (action.dangerous) R.string.solpay_other_dangerous else R.string.solpay_other,
                programName(action.kind, action.programId),
            )
    }
    // The colour comes from the decoded action through warns, not from the sentence chosen above.
    val warns = warns(action)
    Text(
        line,
        color = if (warns) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * With decimals, tokens scales the amount; without them the raw count is shown. For example, 1000
 * with decimals 6 goes through tokens(1000, 6), while 1000 with null decimals is shown as "1000"
 * in base units.
 */
@Composable
private fun amount(baseUnits: ULong, decimals: UByte?): String =
    decimals?.let { tokens(baseUnits, it.toInt()) } ?: stringResource(R.string.solpay_base_units, baseUnits.toString())

/** Which actions get the warning colour, decided from the decoded action rather than its words. */
fun warns(action: RequestAction): Boolean = when (action) {
    is RequestAction.LinkKey -> !action.isThisWallet
    is RequestAction.Approve -> action.byThisWallet
    is RequestAction.CloseAccount -> action.byThisWallet && !action.toThisWallet
    is RequestAction.Burn -> action.byThisWallet
    is RequestAction.Other -> action.dangerous
    else -> false
}

/**
 * The when is exhaustive over ProgramKind, so adding a kind will not compile until it gets a name
 * here.
 */
@Composable
fun programName(kind: ProgramKind, programId: String): String = when (kind) {
    ProgramKind.SYSTEM -> stringResource(R.string.solpay_program_system)
    ProgramKind.COMPUTE_BUDGET -> stringResource(R.string.solpay_program_compute_budget)
    ProgramKind.TOKEN -> stringResource(R.string.solpay_program_token)
    ProgramKind.TOKEN2022 -> stringResource(R.string.solpay_program_token_2022)
    ProgramKind.ASSOCIATED_TOKEN -> stringResource(R.string.solpay_program_associated_token)
    ProgramKind.MEMO -> stringResource(R.string.solpay_program_memo)
    ProgramKind.RALTEVIO_VAULT -> stringResource(R.string.solpay_program_raltevio, brandName())
    // Unknown programs are shown by their id.
    ProgramKind.UNKNOWN -> programId
}

/** The message shown for each problem. */
@Composable
fun problemText(problem: Problem, detail: String?): String = when (problem) {
    // The when is exhaustive over Problem, so every new problem must get a message here before the
    // code compiles.
    Problem.NOT_A_REQUEST -> stringResource(R.string.solpay_problem_not_a_request)
    Problem.TRANSFER_REQUEST -> stringResource(R.string.solpay_problem_transfer_request)
    Problem.NOT_HTTPS -> stringResource(R.string.solpay_problem_not_https)
    Problem.UNREADABLE_HOST -> stringResource(R.string.solpay_problem_unreadable_host)
    Problem.MALFORMED_LINK -> stringResource(R.string.solpay_problem_malformed_link)
    Problem.UNREACHABLE -> stringResource(R.string.solpay_problem_unreachable)
    Problem.GONE -> stringResource(R.string.solpay_problem_gone)
    Problem.BUSY -> stringResource(R.string.solpay_problem_busy)
    // REFUSED has two sentences, and the one with detail is used only when the server supplied
    // text.
    Problem.REFUSED -> if (detail == null) stringResource(R.string.solpay_problem_refused)
        else stringResource(R.string.solpay_problem_refused_detail, detail)
    Problem.SERVER -> stringResource(R.string.solpay_problem_server)
    Problem.BAD_ANSWER -> stringResource(R.string.solpay_problem_bad_answer)
    Problem.LEGACY -> stringResource(R.string.solpay_problem_legacy)
    Problem.NOT_FOR_THIS_WALLET -> stringResource(R.string.solpay_problem_not_for_this_wallet)
    Problem.INCOMPLETE -> stringResource(R.string.solpay_problem_incomplete)
    Problem.BAD_TRANSACTION -> stringResource(R.string.solpay_problem_bad_transaction)
    Problem.NOT_WHAT_WAS_SHOWN -> stringResource(R.string.solpay_problem_not_what_was_shown)
    Problem.EXPIRED -> stringResource(R.string.solpay_problem_expired)
    Problem.NODE_UNREACHABLE -> stringResource(R.string.solpay_problem_node_unreachable)
    Problem.NODE_BUSY -> stringResource(R.string.solpay_problem_node_busy)
    // NODE_REFUSED and PRIORITY_FEE always use their detail sentence, with an empty string in
    // place of a null detail.
    Problem.NODE_REFUSED -> stringResource(R.string.solpay_problem_node_refused, detail.orEmpty())
    Problem.PRIORITY_FEE -> stringResource(R.string.solpay_problem_priority_fee, detail.orEmpty())
    Problem.GIVES_AWAY_THE_WALLET -> stringResource(R.string.solpay_problem_gives_away)
    Problem.DURABLE_NONCE -> stringResource(R.string.solpay_problem_durable_nonce)
}
