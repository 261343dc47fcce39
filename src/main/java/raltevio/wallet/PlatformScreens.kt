package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import raltevio.wallet.ffi.ProgramKind
import raltevio.wallet.ffi.RequestAction
import raltevio.wallet.platform.Agreement
import raltevio.wallet.platform.FileChoice
import raltevio.wallet.platform.PageProvider
import raltevio.wallet.platform.PlatformView
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.you.balanceTopUps
import java.util.Locale

/// The web tab: the embedded browser, its banners, and the sheets a page's
/// wallet traffic raises (`PageProvider`). The `WebView` itself comes from
/// `PlatformView.attach`. If the dapp provider is not available, a banner
/// says so.
@Composable
fun WebTab(
    view: PlatformView,
    provider: PageProvider,
    /// Whether the page's wallet and the in-app wallet are the same identity.
    /// When they are not, a banner says so.
    agreement: Agreement,
    /// The host named on every consent sheet.
    host: String,
    modifier: Modifier = Modifier,
    /// This wallet's address as the page knows it, used to name top-ups;
    /// `null` until it is known.
    identity: String? = null,
) {
    Column(modifier.fillMaxSize()) {
        // The banners stack in this order above the page.
        if (!view.providerAvailable) {
            Banner(stringResource(R.string.web_unavailable))
        }
        if (agreement == Agreement.DIFFERENT) {
            Banner(stringResource(R.string.web_other_identity))
        }
        // The trailing lambda fills `onDismiss`, not `action`, so these notices get a cancel
        // button that clears them. `notice` holds one value, so at most one of these three banners
        // shows at a time.
        if (view.notice == PlatformView.Notice.NO_FILE_APP) {
            Banner(stringResource(R.string.web_files_no_app)) { view.dismissNotice() }
        }
        if (view.notice == PlatformView.Notice.CAMERA_REFUSED) {
            Banner(stringResource(R.string.web_camera_refused)) { view.dismissNotice() }
        }
        if (view.notice == PlatformView.Notice.NO_APP) {
            Banner(stringResource(R.string.web_no_app)) { view.dismissNotice() }
        }

        // `weight(1f)` gives the page and its overlays all the height the banners leave.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (view.crashed) {
                // The renderer crashed: say so and offer a reload instead of
                // an empty page.
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(stringResource(R.string.web_crashed), style = MaterialTheme.typography.bodyLarge)
                    Button(onClick = { view.reload() }) {
                        Text(stringResource(R.string.web_reload))
                    }
                }
            } else {
                // The factory runs each time the view enters composition. After a crash is
                // cleared, it runs again and calls `attach` again.
                AndroidView(
                    factory = { view.attach(it) },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // The page's file picker and the page's questions, drawn over the page.
            view.fileChoice?.let { FileChoiceSheet(it, view) }
            // Composed after the picker, so the full-screen page sheet lies over the picker when
            // both are present.
            provider.sheet?.let { PageSheet(it, provider, host, identity) }
        }
    }

    // Back on the picker cancels the picker, unless a sheet is open.
    BackHandler(enabled = provider.sheet == null && view.fileChoice != null) {
        view.cancelFileChoice()
    }
    // The two back handlers never both have `enabled` true, so their order does not matter. While
    // a sheet is open, back goes to the sheet, never to the picker under it. With neither enabled,
    // back is left to handlers outside this tab.
    BackHandler(enabled = provider.sheet != null) {
        // Back on a settled verdict just acknowledges it; on a question it declines it.
        if (provider.sheet is PageProvider.Sheet.Refused) provider.dismiss() else provider.decline()
    }
}

/// The page's file picker as this app's own sheet: one button per option this
/// input accepts. Tapping the scrim and the cancel button both cancel the
/// request.
@Composable
private fun FileChoiceSheet(plan: FileChoice.Plan, view: PlatformView) {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f))
            .clickable { view.cancelFileChoice() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty click handler takes taps that land on the sheet itself, so they never reach
        // the scrim below, whose click cancels the request.
        Surface(
            Modifier.fillMaxWidth().clickable {},
            tonalElevation = 3.dp,
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    stringResource(R.string.web_files_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                // One button per option, in the plan's order. With no options, only the cancel
                // button shows.
                for (option in plan.options) {
                    TextButton(
                        onClick = { view.chooseFile(option) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when (option) {
                                FileChoice.Option.PHOTO -> stringResource(R.string.web_files_photo)
                                FileChoice.Option.VIDEO -> stringResource(R.string.web_files_video)
                                // The wording for files follows whether the input accepts several.
                                FileChoice.Option.FILES -> stringResource(
                                    if (plan.multiple) R.string.web_files_choose_many
                                    else R.string.web_files_choose,
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                TextButton(
                    onClick = { view.cancelFileChoice() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.web_cancel))
                }
            }
        }
    }
}

@Composable
private fun Banner(text: String, action: Pair<String, () -> Unit>? = null, onDismiss: (() -> Unit)? = null) {
    Surface(
        Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            if (action != null || onDismiss != null) {
                // The row is drawn only when there is something to tap.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (action != null) {
                        TextButton(onClick = action.second) { Text(action.first) }
                    }
                    if (onDismiss != null) {
                        TextButton(onClick = onDismiss) { Text(stringResource(R.string.web_cancel)) }
                    }
                }
            }
        }
    }
}

/// The page's questions and verdicts, as a full-screen sheet in this app's
/// own words.
@Composable
private fun PageSheet(sheet: PageProvider.Sheet, provider: PageProvider, host: String, identity: String?) {
    // Full screen and scrollable, so a long transaction review is never cut off. The padding sits
    // inside the scroll.
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (sheet) {
                is PageProvider.Sheet.Asking -> {
                    // The same body is drawn for asking, signing and device problems, so the
                    // request stays in view through every state.
                    AskBody(sheet.ask, host, sheet.hardware, identity)
                    // The confirm button stays disabled for ARMING_MILLIS after
                    // a new question appears.
                    val enabled = remember(sheet.ask) { mutableStateOf(false) }
                    // Both the state and this effect are keyed on the same ask. A new question
                    // resets the button to disabled and restarts the delay. If the sheet leaves
                    // composition first, the delay is cancelled and the button never arms.
                    LaunchedEffect(sheet.ask) {
                        kotlinx.coroutines.delay(ARMING_MILLIS)
                        enabled.value = true
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Approval is possible only once the button has armed. Cancel stays
                        // enabled from the start.
                        Button(onClick = { provider.approve() }, enabled = enabled.value) {
                            Text(stringResource(yesLabel(sheet.ask)))
                        }
                        TextButton(onClick = { provider.decline() }) {
                            Text(stringResource(R.string.web_cancel))
                        }
                    }
                }
                is PageProvider.Sheet.Signing -> {
                    AskBody(sheet.ask, host, sheet.hardware, identity)
                    // A progress bar and the words while signing; no cancel is offered.
                    Text(stringResource(R.string.web_signing), style = MaterialTheme.typography.bodyMedium)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The Ledger text appears only for hardware signing.
                    if (sheet.hardware) Text(
                        stringResource(R.string.solpay_ledger),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                is PageProvider.Sheet.Device -> {
                    // A device problem arises only on hardware, so the body always takes the
                    // hardware form here.
                    AskBody(sheet.ask, host, hardware = true, identity)
                    // The same problem text the hardware screens use.
                    LedgerProblemText(sheet.problem)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { provider.approve() }) {
                            Text(stringResource(R.string.solpay_retry))
                        }
                        TextButton(onClick = { provider.decline() }) {
                            Text(stringResource(R.string.web_cancel))
                        }
                    }
                }
                is PageProvider.Sheet.Refused -> {
                    Text(stringResource(R.string.web_refused_title), style = MaterialTheme.typography.headlineSmall)
                    Text(
                        refusalText(sheet.reason, sheet.detail),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // A settled verdict leaves by an acknowledgement (PageProvider.dismiss).
                    Button(onClick = { provider.dismiss() }) { Text(stringResource(R.string.web_ok)) }
                }
            }
        }
    }
}

/// How long after a question appears its confirm button stays disabled. A new
/// question re-arms from zero.
private const val ARMING_MILLIS = 600L

/// The label of the confirm button for each kind of question.
private fun yesLabel(ask: PageProvider.Ask): Int = when (ask) {
    // An expression `when` with no `else`, so adding a kind of question does not compile until it
    // has a label here.
    PageProvider.Ask.Connect -> R.string.web_connect_allow
    is PageProvider.Ask.SignIn -> R.string.web_signin_button
    is PageProvider.Ask.Message, is PageProvider.Ask.Transaction -> R.string.web_sign_button
}

@Composable
private fun AskBody(ask: PageProvider.Ask, host: String, hardware: Boolean, identity: String?) {
    Text(stringResource(R.string.solpay_from), style = MaterialTheme.typography.labelMedium)
    Text(host, style = MaterialTheme.typography.headlineMedium)
    when (ask) {
        PageProvider.Ask.Connect -> {
            Text(stringResource(R.string.web_connect_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.web_connect_body, host), style = MaterialTheme.typography.bodyMedium)
        }
        is PageProvider.Ask.SignIn -> {
            val link = ask.signIn
            Text(stringResource(R.string.web_signin_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.web_signin_body, link.domain), style = MaterialTheme.typography.bodyMedium)
            // Each optional sign-in field shows only when present. The address always shows.
            link.statement?.let {
                Text(stringResource(R.string.web_signin_says, it), style = MaterialTheme.typography.bodyMedium)
            }
            Mono(link.address)
            link.nonce?.let {
                Text(stringResource(R.string.web_signin_nonce, it), style = MaterialTheme.typography.bodySmall)
            }
            link.issuedAt?.let {
                Text(stringResource(R.string.web_signin_issued, it), style = MaterialTheme.typography.bodySmall)
            }
            link.expirationTime?.let {
                Text(stringResource(R.string.web_signin_expires, it), style = MaterialTheme.typography.bodySmall)
            }
            // On hardware, add the Ledger note where the user decides.
            if (hardware) LedgerTextNote()
        }
        is PageProvider.Ask.Message -> {
            Text(stringResource(R.string.web_message_title), style = MaterialTheme.typography.titleMedium)
            val text = ask.text
            // With `null` text, the message is shown as hex, under a warning in the error colour.
            if (text != null) {
                Text(stringResource(R.string.web_message_text_body), style = MaterialTheme.typography.bodyMedium)
                Text(text, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
            } else {
                Text(
                    stringResource(R.string.web_message_digest_body),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With no text form, the raw bytes show as two lowercase hex digits each, e.g.
                // bytes 0x0A and 0xFF show as "0aff". `Locale.ROOT` keeps the digits ASCII
                // whatever the device locale.
                Mono(ask.bytes.joinToString("") { "%02x".format(Locale.ROOT, it) })
            }
            if (hardware) LedgerTextNote()
        }
        is PageProvider.Ask.Transaction -> TransactionBody(ask, host, hardware, identity)
    }
}

/// The Ledger note shown under a sign-in or message on hardware.
@Composable
private fun LedgerTextNote() {
    HorizontalDivider()
    Text(stringResource(R.string.web_ledger_text_title), style = MaterialTheme.typography.labelLarge)
    Text(stringResource(R.string.web_ledger_text_body), style = MaterialTheme.typography.bodyMedium)
}

/// The page's transaction as its review describes it: top-ups, actions,
/// warnings, fee, cosigners, awaited signers and the programs it calls.
@Composable
private fun TransactionBody(
    transaction: PageProvider.Ask.Transaction,
    host: String,
    hardware: Boolean,
    identity: String?,
) {
    val review = transaction.review
    Text(stringResource(R.string.solpay_review_title), style = MaterialTheme.typography.titleMedium)
    // Top-ups come first, before the general review text.
    TopUpLines(review.actions, identity, hardware)
    Text(stringResource(R.string.web_tx_body), style = MaterialTheme.typography.bodyMedium)
    HorizontalDivider()
    Text(stringResource(R.string.solpay_what_it_does), style = MaterialTheme.typography.labelLarge)
    for (action in review.actions) {
        ActionText(action)
    }
    // Warn when any called program is unknown.
    if (review.programs.any { it.kind == ProgramKind.UNKNOWN }) {
        Text(
            stringResource(R.string.solpay_unknown_warning, host),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        stringResource(
            if (review.walletWritable) R.string.solpay_writable else R.string.solpay_not_writable,
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    FeeText(review.walletPaysFee, review.feePayer, review.priorityFeeLamports)

    // Cosigners and awaited signers show only when there are any.
    if (review.cosigners.isNotEmpty()) {
        Text(
            stringResource(R.string.solpay_cosigned, review.cosigners.joinToString(", ")),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
    if (review.awaiting.isNotEmpty()) {
        // Signers the transaction still awaits; none of them have signed.
        Text(
            stringResource(R.string.web_tx_awaiting, review.awaiting.joinToString(", ")),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
    if (review.usesLookupTables) {
        Text(stringResource(R.string.solpay_lookup_tables), style = MaterialTheme.typography.bodySmall)
    }

    // Every called program, by name.
    Text(stringResource(R.string.solpay_programs), style = MaterialTheme.typography.labelLarge)
    // One line per called program, in the review's order.
    for (call in review.programs) {
        Text(programName(call.kind, call.programId), style = MaterialTheme.typography.bodySmall)
    }
}

/// One line per balance top-up in the actions, naming the amount and the
/// account it comes from.
@Composable
fun TopUpLines(
    actions: List<RequestAction>,
    identity: String?,
    hardware: Boolean,
) {
    // The account's name, looked up once for all lines.
    val yourAccount = yourAccount(hardware)
    // Recomputed only when the actions or the identity change. Since `identity` starts as `null`,
    // the lines are worked out again once it is known.
    for (topUp in remember(actions, identity) { balanceTopUps(actions, identity) }) {
        // The `BONN_MINT` amount is formatted by `tokenAmount` with no mint named. Other mints
        // append the mint, and use base units when `decimals` is `null`.
        val amount = if (topUp.mint == Endpoints.BONN_MINT) {
            tokenAmount(topUp.amount)
        } else {
            // Other mints: the amount in tokens when the decimals are known,
            // else in base units, followed by the mint.
            val units = topUp.decimals?.let { tokens(topUp.amount, it.toInt()) }
                ?: stringResource(R.string.solpay_base_units, topUp.amount.toString())
            "$units ${topUp.mint}"
        }
        Text(
            stringResource(R.string.money_top_up_from, amount, yourAccount),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun Mono(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
}

/// Every refusal names its reason, with the detail where there is one.
@Composable
private fun refusalText(refusal: PageProvider.Refusal, detail: String?): String = when (refusal) {
    // Also exhaustive with no `else`: a new refusal needs its words here before this compiles.
    // Reasons with a detail use the detailed string when the detail is present, and the plain one
    // when it is `null`.
    PageProvider.Refusal.CHECKS -> detail?.let { stringResource(R.string.web_refused_checks_detail, it) }
        ?: stringResource(R.string.web_refused_checks)
    PageProvider.Refusal.MESSAGE_IS_TRANSACTION -> stringResource(R.string.web_refused_message_is_transaction)
    PageProvider.Refusal.HARDWARE -> stringResource(R.string.web_refused_hardware)
    PageProvider.Refusal.FAILED -> detail?.let { stringResource(R.string.web_refused_failed_detail, it) }
        ?: stringResource(R.string.web_refused_failed)
    PageProvider.Refusal.APP_STATEMENT -> stringResource(R.string.web_refused_app_statement)
    PageProvider.Refusal.UNSUPPORTED_MESSAGE -> stringResource(R.string.web_refused_unsupported_message)
    // Reused from the send review — the same facts, the same words.
    PageProvider.Refusal.PRIORITY_FEE -> stringResource(R.string.solpay_problem_priority_fee, detail.orEmpty())
    PageProvider.Refusal.GIVES_AWAY_THE_WALLET -> stringResource(R.string.solpay_problem_gives_away)
    PageProvider.Refusal.DURABLE_NONCE -> stringResource(R.string.solpay_problem_durable_nonce)
}
