/*
 * Reusable Compose content lambdas for the send and receive screens, each drawing one Text looked
 * up from string resources when it composes. Values with a RowScope receiver fit the content slot
 * of Material 3 buttons, while the plain ones fit slots such as a text field label.
 */
package raltevio.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import raltevio.wallet.identity.Standing
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.send.SendController
import raltevio.wallet.send.SendRepository
import raltevio.wallet.send.encodeQr
import raltevio.wallet.send.sendTotal
import raltevio.wallet.you.TopUp
import raltevio.wallet.you.sendableTotal

/**
 * The string is resolved on each composition, so the text follows the current locale and
 * configuration.
 */
val backButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.back_button)) }

val recipientLabel: @Composable () -> Unit = { Text(stringResource(R.string.send_recipient_label)) }

val openRequestButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_open_request)) }

val amountLabel: @Composable () -> Unit = { Text(stringResource(R.string.send_amount_label)) }

val useAllButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_use_all)) }

val memoLabel: @Composable () -> Unit = { Text(stringResource(R.string.send_memo_label)) }

val reviewButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_review_button)) }

val cancelButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

/**
 * Shows the same send_cancel_button text as cancelButton, but each val is its own lambda instance,
 * so a screen can pass one per button.
 */
val cancelButton2: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val cancelButton3: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val cancelButton4: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

/**
 * Reads its text from the ledger_try_again_button resource, unlike the send_ keys around it.
 */
val tryAgainButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.ledger_try_again_button)) }

val retryCancelButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val confirmButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_confirm_button)) }

val confirmCancelButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.send_cancel_button)) }

val receiveBackButtonLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.back_button)) }

val copyButton: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.receive_copy_button)) }

/** Characters per group when an address is shown. */
private const val ADDRESS_GROUP = 4

@Composable
fun SendScreen(
    send: SendController,
    address: String,
    identity: String?,
    onSign: (SendRepository.Plan.Ready) -> Unit,
    onBack: () -> Unit,
    hardware: Boolean = false,
    onRequestLink: (String) -> Unit = {},
) {
    // Keyed on both values, so the assets reload whenever the address or identity changes. Leaving
    // the screen cancels a refresh that is still running.
    LaunchedEffect(address, identity) { send.refresh(address, identity) }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.send_title), style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack, enabled = !send.busy) { Text(stringResource(R.string.action_back)) }
    }

    when (val a = send.assets) {
        SendController.Assets.Idle, SendController.Assets.Loading -> {
            Text(
                stringResource(R.string.send_loading),
                style = MaterialTheme.typography.bodyMedium
            )
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is SendController.Assets.Failed ->
            Text(
                stringResource(R.string.send_assets_failed, a.reason),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        is SendController.Assets.Ready ->
            SendForm(send, address, a.assets, onSign, hardware, onRequestLink)
    }
}

@Composable
private fun SendForm(
    controller: SendController,
    address: String,
    assets: SendRepository.SendableAssets,
    onSign: (SendRepository.Plan.Ready) -> Unit,
    hardware: Boolean,
    onRequestLink: (String) -> Unit,
) {
    // The form fields survive rotation.
    var selectedAsset by rememberSaveable { mutableStateOf(Endpoints.SOL_ASSET) }
    var amountText by rememberSaveable { mutableStateOf("") }
    var destText by rememberSaveable { mutableStateOf("") }
    var memoText by rememberSaveable { mutableStateOf("") }

    // A saved selection that is no longer among the rows falls back to the first row. That
    // includes the "SOL0" default. selectedAsset keeps its old value until the user picks again,
    // so the rest of the form must read sendable.asset.
    val sendable = assets.rows.firstOrNull { it.asset == selectedAsset }
        ?: assets.rows.firstOrNull()
    if (sendable == null) {
        // No asset can be sent.
        Text(
            stringResource(R.string.send_nothing_to_send),
            style = MaterialTheme.typography.bodyMedium
        )
        // Leaving early here draws nothing further, so no field or button shows without an asset.
        return
    }

    // Checked on every edit; a solana: request link is not checked
    // as an address but offered to onRequestLink.
    val amountParse = AmountInput.parse(amountText, sendable.decimals)
    // baseUnits is null for any parse result other than an amount, including a refused or empty
    // input.
    val baseUnits = (amountParse as? AmountParse.Amount)?.baseUnits
    // A request link bypasses address checking. Blank keeps canPlan false, so the only way forward
    // with a link is onRequestLink.
    val isRequest = destText.trim().startsWith("solana:", ignoreCase = true)
    val addressCheck = if (isRequest) AddressCheck.Blank else checkAddress(destText)

    Text(stringResource(R.string.send_asset_label), style = MaterialTheme.typography.titleMedium)
    assets.rows.forEach { row ->
        AssetChoice(
            sendable = row,
            sendableUnits = available(row, assets),
            selected = row.asset == sendable.asset,
            enabled = !controller.busy
        ) {
            selectedAsset = row.asset
            // An amount typed for one asset would mean a different value under another asset's
            // decimals.
            amountText = "" // the decimals change with the asset
        }
    }

    OutlinedTextField(
        value = destText,
        onValueChange = { destText = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !controller.busy,
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        label = { Text(stringResource(R.string.send_to_label)) },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii
        ),
        singleLine = true,
        isError = addressCheck is AddressCheck.Invalid
    )
    if (isRequest) {
        Text(stringResource(R.string.send_request_link), style = MaterialTheme.typography.bodySmall)
        TextButton(
            onClick = { onRequestLink(destText.trim()) },
            enabled = !controller.busy
        ) { Text(stringResource(R.string.send_request_use)) }
    }
    if (addressCheck is AddressCheck.Invalid)
        Text(
            addressErrorText(addressCheck.reason),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )

    OutlinedTextField(
        value = amountText,
        onValueChange = { amountText = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !controller.busy,
        label = { Text(stringResource(R.string.send_amount_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For the Bonn mint this includes the purse under the purse terms, so Max and the shown
        // balance can exceed the row's own total.
        val sendableUnits = available(sendable, assets)
        Text(
            stringResource(
                R.string.send_available,
                tokens(sendableUnits, sendable.decimals),
                unitAfter(tokens(sendableUnits, sendable.decimals), sendable)
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // Max is offered only for non-SOL assets with a positive balance. The amount it fills is
        // the full available figure, in the asset's decimals.
        if (!sendable.isSol && sendableUnits > 0UL)
            TextButton(
                onClick = { amountText = tokensPlain(sendableUnits, sendable.decimals) },
                enabled = !controller.busy
            ) { Text(stringResource(R.string.send_max)) }
    }

    OutlinedTextField(
        value = memoText,
        onValueChange = { memoText = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !controller.busy,
        label = { Text(stringResource(R.string.send_memo_label)) },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii
        ),
        singleLine = true
    )
    Text(stringResource(R.string.send_memo_help), style = MaterialTheme.typography.bodySmall)

    // Planning needs a valid address and a strictly positive amount. A zero amount parses but
    // never enables the button.
    val canPlan = !controller.busy &&
        addressCheck is AddressCheck.Valid && baseUnits != null && baseUnits > 0UL
    Button(
        onClick = {
            controller.plan(
                SendRepository.Request(
                    sender = address,
                    asset = sendable,
                    recipient = destText.trim(),
                    amount = baseUnits ?: 0UL,
                    memo = memoText.trim().ifEmpty { null }
                )
            )
        },
        enabled = canPlan
    ) { Text(stringResource(R.string.send_plan)) }

    // A refused parse explains itself. Otherwise an empty or zero amount gets the general hint,
    // and a positive amount shows nothing.
    if (amountParse is AmountParse.Refused)
        Text(
            amountProblemText(amountParse),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    else if (baseUnits == null || baseUnits == 0UL)
        Text(stringResource(R.string.send_needs_amount), style = MaterialTheme.typography.bodySmall)

    when (val state = controller.state) {
        SendController.State.Idle -> {}
        SendController.State.Planning -> {
            Text(
                stringResource(R.string.send_planning),
                style = MaterialTheme.typography.bodyMedium
            )
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        SendController.State.Moving -> {
            Text(stringResource(R.string.money_moving), style = MaterialTheme.typography.bodyMedium)
            if (hardware) Text(
                stringResource(R.string.money_working_ledger),
                style = MaterialTheme.typography.bodyMedium
            )
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is SendController.State.MovedNotSent -> {
            Text(
                stringResource(R.string.send_moved_not_sent, state.reason),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
            // The state is cleared first, then balances are re-read, because funds were moved but
            // the transfer itself did not go out.
            TextButton(onClick = {
                controller.clear()
                controller.reread()
            }) { Text(stringResource(R.string.app_refresh)) }
        }
        SendController.State.Sending -> {
            Text(
                stringResource(R.string.send_sending),
                style = MaterialTheme.typography.bodyMedium
            )
            if (hardware) Text(
                stringResource(R.string.ledger_approve_transfer),
                style = MaterialTheme.typography.bodyMedium
            )
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is SendController.State.Planned ->
            when (val plan = state.plan) {
                is SendRepository.Plan.Ready ->
                    Confirmation(controller, plan, state.standing, state.move) { onSign(plan) }
                is SendRepository.Plan.Refused -> {
                    Text(
                        refusalText(plan.reason, sendable),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    TextButton(onClick = { controller.clear() }) {
                        Text(stringResource(R.string.send_back_to_edit))
                    }
                }
            }
        is SendController.State.Sent -> {
            // An error outranks confirmation, and a pending send shows the signature so it can be
            // looked up.
            val body =
                when {
                    state.error != null ->
                        stringResource(R.string.send_sent_failed, state.error!!)
                    state.confirmed ->
                        stringResource(R.string.send_sent_confirmed, state.signature)
                    else -> stringResource(R.string.send_sent_pending, state.signature)
                }
            Text(body, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { controller.clear() }) { Text(stringResource(R.string.app_done)) }
        }
        is SendController.State.Failed -> {
            Text(
                stringResource(R.string.send_failed, state.reason),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
            TextButton(onClick = { controller.clear() }) { Text(stringResource(R.string.app_done)) }
        }
        // The signing device reported a problem; the same plan can be
        // handed to signing again.
        is SendController.State.Device -> {
            LedgerProblemText(state.problem)
            // The same plan is signed again without re-planning, so the amounts and fees stay
            // those already confirmed.
            Button(onClick = { onSign(state.plan) }, enabled = !controller.busy) {
                Text(stringResource(R.string.app_try_again))
            }
            TextButton(onClick = { controller.clear() }) {
                Text(stringResource(R.string.send_back_to_edit))
            }
        }
    }
}

/**
 * What can be sent of a row, in raw units. For the Bonn mint with a
 * purse balance, the purse counts too, under the purse terms.
 */
private fun available(
    sendable: SendRepository.Sendable,
    assets: SendRepository.SendableAssets
): ULong {
    // The purse counts only for the Bonn mint and only when a purse balance is known. Every other
    // row returns its own total.
    val onIt = assets.purseBonn
    return if (sendable.asset == Endpoints.BONN_MINT && onIt != null)
        sendableTotal(sendable.total, onIt, assets.purseTerms)
    else
        sendable.total
}

@Composable
private fun Confirmation(
    controller: SendController,
    ready: SendRepository.Plan.Ready,
    standing: Standing?,
    move: TopUp.Move?,
    onSign: () -> Unit
) {
    HorizontalDivider()
    Text(stringResource(R.string.send_confirm_title), style = MaterialTheme.typography.titleMedium)

    // A move fee of zero stands for no move, so the totals match a plain send.
    val moves = sendTotal(
        isSol = ready.asset.isSol,
        amount = ready.amount,
        feeLamports = ready.feeLamports,
        rentLamports = ready.rentLamports,
        moveFee = move?.fee ?: 0UL
    )
    // Paid is worked out first. Extra lamports are appended next, and the unknown-fee wrapper goes
    // around the whole phrase, so it must stay last.
    var paysText = tokens(moves.paid, ready.asset.decimals).let { "$it ${unitAfter(it, ready.asset)}" }
    // Extra lamports are shown only when positive, as SOL with 9 decimals.
    if (moves.extraLamports > 0UL) paysText =
        stringResource(
            R.string.send_plus,
            paysText,
            sol(moves.extraLamports.toLong())
        )
    // An unknown network fee is flagged rather than guessed.
    if (!moves.feeKnown) paysText = stringResource(R.string.send_plus_fee, paysText)
    val paysBold =
        tokens(moves.received, ready.asset.decimals).let { "$it ${unitAfter(it, ready.asset)}" }
    // pays is a fixed copy of the final phrase.
    val pays = paysText

    Text(
        stringResource(R.string.send_pay_get, pays, paysBold),
        style = MaterialTheme.typography.titleMedium
    )

    Breakdown {
        val fee =
            ready.feeLamports?.let { stringResource(R.string.send_confirm_fee, sol(it)) }
                ?: stringResource(R.string.send_confirm_fee_unknown)
        Text(fee, style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(R.string.send_fee_note, brandName()),
            style = MaterialTheme.typography.bodySmall
        )
        // The move fee line appears only when a move exists and its fee is above zero.
        val charge = move?.takeIf { it.fee > 0UL }
        charge?.let {
            Text(
                stringResource(R.string.money_move_fee, tokenAmount(it.fee)),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Rent is listed only when the plan has to fund it.
        if (ready.rentLamports > 0)
            Text(
                stringResource(R.string.send_confirm_rent, sol(ready.rentLamports)),
                style = MaterialTheme.typography.bodySmall
            )
    }

    Text(stringResource(R.string.send_confirm_to), style = MaterialTheme.typography.bodySmall)
    AddressBlock(ready.recipient)

    standing?.let { StandingLine(it) }

    // A program-owned destination is allowed, but it is flagged in the error colour before
    // signing.
    if (ready.destinationKind == SendRepository.DestinationKind.PROGRAM_OWNED)
        Text(
            stringResource(R.string.send_destination_program_owned),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    ready.memo?.let {
        Text(stringResource(R.string.send_confirm_memo), style = MaterialTheme.typography.bodySmall)
        Text(it, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
    }

    Button(onClick = onSign, enabled = !controller.busy) {
        Text(stringResource(R.string.send_confirm_sign))
    }
    TextButton(onClick = { controller.clear() }, enabled = !controller.busy) {
        Text(stringResource(R.string.send_back_to_edit))
    }
}

@Composable
private fun StandingLine(standing: Standing) {
    val line = when (standing) {
        // No card means no line at all; the return leaves the composable without drawing.
        Standing.NoCard -> return
        Standing.Unchecked -> stringResource(R.string.send_counterparty_unchecked)
        is Standing.Card -> {
            // A missing reputation reads as unscored rather than zero.
            val reputation = standing.reputation?.let { count(it.toLong()) }
                ?: stringResource(R.string.send_counterparty_unscored)
            // verified is three-valued: null means it could not be determined, which is distinct
            // from false.
            when (standing.verified) {
                true -> stringResource(R.string.send_counterparty_verified, reputation)
                false -> stringResource(R.string.send_counterparty_unverified, reputation)
                null -> stringResource(R.string.send_counterparty_verification_unknown, reputation)
            }
        }
    }
    Text(line, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun AssetChoice(
    sendable: SendRepository.Sendable,
    sendableUnits: ULong,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null so that clicks and radio semantics come only from the row's selectable
        // modifier. This gives one touch target instead of two.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(sendable.label, style = MaterialTheme.typography.bodyLarge)
            Text(
                tokens(sendableUnits, sendable.decimals),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// ----- Receive -------------------------------------------------

/**
 * The wallet address as a QR code and as grouped text, with a
 * button that copies it.
 */
@Composable
fun ReceiveScreen(address: String, onBack: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.receive_title), style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
    }
    Text(stringResource(R.string.receive_body), style = MaterialTheme.typography.bodyMedium)

    QrImage(address)

    Text(stringResource(R.string.receive_address_label), style = MaterialTheme.typography.bodySmall)
    AddressBlock(address)
    TextButton(onClick = { copyAddress(context, address) }) {
        Text(stringResource(R.string.action_copy))
    }
}

/** The text as a QR code, or a short note when it cannot be encoded. */
@Composable
private fun QrImage(text: String) {
    // The symbol is encoded again only when the text changes, not on every recomposition.
    val matrix = remember(text) { encodeQr(text) }
    if (matrix == null) {
        Text(stringResource(R.string.receive_qr_failed), style = MaterialTheme.typography.bodySmall)
        return
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .padding(vertical = 8.dp)
    ) {
        // The quiet zone adds 4 modules on each side of the symbol.
        val quiet = 4 // modules of margin a reader needs around the symbol
        // The canvas is square through aspectRatio, and each cell fills an equal share. A
        // 25-module symbol plus 8 margin modules is 33 cells, so a 330 px canvas gives 10 px
        // cells.
        val cell = size.minDimension / (matrix.size + 2 * quiet)
        // The whole canvas is painted white, quiet zone included, so dark themes do not leave a
        // dark margin that a reader cannot see past.
        drawRect(Color.White, topLeft = Offset.Zero, size = size)
        for (row in 0 until matrix.size)
            for (col in 0 until matrix.size)
                // isDark takes the column first, then the row.
                if (matrix.isDark(col, row))
                    // A hairline larger than the cell, so rounding
                    // never shows a seam between neighbours.
                    drawRect(
                        Color.Black,
                        topLeft = Offset((col + quiet) * cell, (row + quiet) * cell),
                        size = Size(cell + 0.5f, cell + 0.5f)
                    )
    }
}

/** The address in monospace groups of [ADDRESS_GROUP] characters. */
@Composable
fun AddressBlock(address: String) {
    // The last group may be shorter. A 44-character address gives 11 groups of 4.
    Text(
        address.chunked(ADDRESS_GROUP).joinToString(" "),
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
    )
}

// ----- words to show when a plan refuses ----------------------

@Composable
private fun refusalText(
    reason: SendRepository.Reason,
    sendable: SendRepository.Sendable
): String =
    when (reason) {
        // Amounts in these messages use the asset's decimals. Rent and SOL figures are in
        // lamports.
        SendRepository.Reason.ToYourself ->
            stringResource(R.string.send_refused_to_yourself)
        is SendRepository.Reason.AboveBalance -> {
            val amount = tokens(reason.available, sendable.decimals)
            stringResource(
                R.string.send_refused_above_balance,
                amount,
                unitAfter(amount, sendable)
            )
        }
        is SendRepository.Reason.SplitAcrossAccounts -> {
            val amount = tokens(reason.largestAccount, sendable.decimals)
            stringResource(
                R.string.send_refused_split,
                amount,
                unitAfter(amount, sendable)
            )
        }
        is SendRepository.Reason.DestinationHoldsAnotherMint ->
            stringResource(R.string.send_refused_other_mint, reason.mint)
        is SendRepository.Reason.BelowRentExemption ->
            stringResource(
                R.string.send_refused_below_rent,
                sol(reason.minimumLamports)
            )
        is SendRepository.Reason.NotEnoughSol ->
            stringResource(
                R.string.send_refused_not_enough_sol,
                sol(reason.neededLamports),
                sol(reason.availableLamports)
            )
        is SendRepository.Reason.MemoTooLong ->
            pluralStringResource(
                R.plurals.send_refused_memo_too_long,
                reason.length,
                reason.length
            )
        is SendRepository.Reason.TooLarge ->
            stringResource(
                R.string.send_refused_too_large,
                reason.size.wireSize,
                reason.size.limit
            )
    }

/**
 * Lamports use 9 decimals, so 1,000,000,000 lamports show as 1 SOL.
 */
@Composable
fun sol(lamports: Long): String =
    stringResource(R.string.send_sol_amount, tokens(lamports.toULong(), Endpoints.SOL_DECIMALS))

fun copyAddress(
    context: Context,
    address: String
) {
    // Without a clipboard service the copy does nothing and reports no error.
    val clipboard =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(address, address))
}

/** The unit word shown after an amount of the given asset. */
@Composable
private fun unitAfter(number: String, asset: SendRepository.Sendable): String =
    if (asset.asset == Endpoints.BONN_MINT) stringResource(tokenUnit(number))
    else asset.label
