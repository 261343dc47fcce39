/*
 * Draws the wallet's whole pre-unlock flow and a set of shared settings widgets and display
 * formatters in Compose. WalletApp reads the current screen from UnlockController, refreshes the
 * identity whenever the unlocked address changes, and hands every controller to WalletAppBody
 * inside WalletTheme. The body gives the verify and scan screens first claim on the display, then
 * shows a network banner above either UnlockedShell or a scrolling column that picks one unlock
 * screen by its UnlockController.Screen type. Each screen keeps its own form text in Compose
 * state, gates its buttons on controller.busy and SubmitRules, and calls back into the controller,
 * which changes the screen and so what the body routes to next. The settings sections and helpers
 * (PinField, Hint, amountText, money, waitText) are shared with the unlocked part of the app.
 */
package raltevio.wallet

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.delay
import raltevio.wallet.ffi.AddressException
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.identity.IdentityController
import raltevio.wallet.inbox.InboxController
import raltevio.wallet.net.NetworkConfig
import raltevio.wallet.nft.NftController
import raltevio.wallet.portfolio.Holders
import raltevio.wallet.portfolio.PortfolioRow
import raltevio.wallet.portfolio.PortfolioSnapshot
import raltevio.wallet.portfolio.PriceSource
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.push.PushController
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.scan.CodeScanner
import raltevio.wallet.send.SendController
import raltevio.wallet.solanapay.SolanaPayController
import raltevio.wallet.swap.SwapController
import raltevio.wallet.vault.AccountKind
import raltevio.wallet.verify.CameraCapture
import raltevio.wallet.verify.DonationSettings
import raltevio.wallet.verify.PendingRecovery
import raltevio.wallet.verify.VerifyController
import raltevio.wallet.verify.VerifyScreen
import raltevio.wallet.you.ActingController
import raltevio.wallet.you.YouController

/**
 * Upper bound on the fraction digits amountText will show, whatever a token declares: a token with
 * 9 decimals is shown with 6.
 */
private const val MAX_AMOUNT_DIGITS = 6
/**
 * Fraction digits money allows for a non-zero amount whose magnitude is under 1, in place of the
 * currency's usual 2.
 */
private const val SMALL_MONEY_DIGITS = 6

/**
 * Poll interval of the lockout countdown in LockScreen, so the shown remaining time can lag the
 * real deadline by up to this long.
 */
private const val TICK_MILLIS = 500L

/**
 * Top-level App composable. Routes to whichever screen the UnlockController exposes.
 */
@Composable
fun WalletApp(
    controller: UnlockController,
    portfolio: PortfolioController,
    identity: IdentityController,
    swap: SwapController,
    send: SendController,
    push: PushController,
    notifications: NotificationPermission,
    cancel: CancelController,
    nfts: NftController,
    solanaPay: SolanaPayController,
    web: WebPage,
    verify: VerifyController,
    camera: CameraCapture,
    pendingRecovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    network: NetworkToggle,
    scanner: CodeScanner,
    placeholderNote: PlaceholderNote,
    you: YouController,
    acting: ActingController,
    inbox: InboxController,
    shell: AppShell,
) {
    // Only an Unlocked screen yields an account; on every other screen both active and address are
    // null.
    val screen = controller.screen
    val active = screen as? UnlockController.Screen.Unlocked
    // The address is the key of the effect below, so moving between accounts restarts it; moving
    // to a locked screen also restarts it, but the let then skips the refresh.
    val address = active?.address

    // Refresh the identity whenever a different account becomes active.
    LaunchedEffect(address) { active?.address?.let { identity.refresh(it) } }

    // The body routes every screen; the theme wraps all of it.
    WalletTheme {
        // The same controllers are passed on under partly different parameter names; unlocked is
        // null unless the screen is Unlocked.
        WalletAppBody(
            verify = verify,
            capture = camera,
            scanner = scanner,
            networkToggle = network,
            unlocked = active,
            solanaPay = solanaPay,
            shell = shell,
            controller = controller,
            portfolio = portfolio,
            identityController = identity,
            swap = swap,
            send = send,
            push = push,
            notify = notifications,
            cancel = cancel,
            nft = nfts,
            webPage = web,
            recovery = pendingRecovery,
            donations = donations,
            profile = profile,
            placeholder = placeholderNote,
            you = you,
            acting = acting,
            inbox = inbox,
        )
    }
}

// The body of the wallet app: the verify and scan screens come first, then either
// the unlocked shell or the unlock flow with its notices and progress bar.
@Composable
private fun WalletAppBody(
    verify: VerifyController,
    capture: CameraCapture,
    scanner: CodeScanner,
    networkToggle: NetworkToggle,
    unlocked: UnlockController.Screen.Unlocked?,
    solanaPay: SolanaPayController,
    shell: AppShell,
    controller: UnlockController,
    portfolio: PortfolioController,
    identityController: IdentityController,
    swap: SwapController,
    send: SendController,
    push: PushController,
    notify: NotificationPermission,
    cancel: CancelController,
    nft: NftController,
    webPage: WebPage,
    recovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    placeholder: PlaceholderNote,
    you: YouController,
    acting: ActingController,
    inbox: InboxController,
) {
    // One full-size Surface holds every branch, so all screens share its background and content
    // colour.
    Surface(modifier = Modifier.fillMaxSize()) {
        when {
            // A verify flow that is not Idle takes over the whole display, ahead of the scanner,
            // the unlocked shell and the unlock flow.
            verify.state != VerifyController.State.Idle ->
                VerifyScreen(verify, capture)

            // The scanner comes second: it only shows when no verify flow is running.
            scanner.state != CodeScanner.State.Idle ->
                ScanScreen(scanner)

            else -> Column(modifier = Modifier.fillMaxSize()) {
                // The banner gets the current network config and sits above both the unlocked
                // shell and the unlock flow.
                NetworkBanner(networkToggle.active)
                // weight(1f) gives the body all the height the banner leaves free.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        // Stop the network banner's top inset bleeding into the
                        // body, or the body adds it back as its own padding.
                        .consumeWindowInsets(
                            if (networkToggle.active.isTestNetwork())
                                WindowInsets.safeDrawing
                                    .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                            else WindowInsets(0),
                        ),
                ) {
                    // A pending payment link takes the place of the unlocked shell.
                    if (unlocked != null && solanaPay.state == SolanaPayController.State.Idle) {
                        // Reached only when the account is unlocked and no payment request is
                        // pending; otherwise the else branch below shows the unlock flow or the
                        // payment screen.
                        UnlockedShell(
                            shell = shell,
                            controller = controller,
                            screen = unlocked,
                            portfolio = portfolio,
                            identity = identityController,
                            swap = swap,
                            send = send,
                            push = push,
                            notifications = notify,
                            cancel = cancel,
                            nfts = nft,
                            solanaPay = solanaPay,
                            web = webPage,
                            verify = verify,
                            pendingRecovery = recovery,
                            donations = donations,
                            profile = profile,
                            network = networkToggle,
                            scanner = scanner,
                            placeholderNote = placeholder,
                            you = you,
                            acting = acting,
                            inbox = inbox,
                        )
                    } else {
                        // Back steps through the unlock flow; when there is
                        // nothing left to step back to, the app goes to the
                        // background.
                        val activity = LocalActivity.current
                        // Only enabled off the Unlocked screen; when this branch shows the payment
                        // screen of an unlocked account, back is not handled here.
                        BackHandler(enabled = controller.screen !is UnlockController.Screen.Unlocked) {
                            // back() returns false when there is no earlier step; the task is then
                            // moved to the background instead of the activity finishing, and with
                            // no activity nothing happens.
                            if (!controller.back()) activity?.moveTaskToBack(true)
                        }
                        // safeDrawingPadding sits outside the scroll, so content scrolls within
                        // the inset area, while the 24.dp padding is inside it and scrolls with
                        // the content.
                        Column(
                            modifier = Modifier
                                .safeDrawingPadding()
                                .verticalScroll(rememberScrollState())
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // The screen is read into a local val so the is checks below can
                            // smart-cast it to each subtype.
                            val screen = controller.screen
                            // The placeholder note shows only on the doors screen, above its
                            // title.
                            if (screen == UnlockController.Screen.Doors) PlaceholderNoteCard(placeholder)
                            // Each branch draws one screen; the Unlocked branch only runs when a
                            // payment request is pending, and it passes the identity address from
                            // a Ready or Failed identity snapshot, or null when the identity is in
                            // neither state.
                            when (screen) {
                                // While starting, only the app name shows, with the notice and
                                // progress bar below it.
                                UnlockController.Screen.Starting ->
                                    Text(
                                        stringResource(R.string.app_name),
                                        style = MaterialTheme.typography.headlineSmall,
                                    )

                                // The recover and scan lambdas move the verify controller or
                                // scanner out of Idle, and that makes the body above switch to
                                // VerifyScreen or ScanScreen.
                                UnlockController.Screen.Doors ->
                                    DoorsScreen(
                                        controller,
                                        networkToggle.active,
                                        { verify.startRecovery() },
                                        { scanner.start() },
                                    )

                                // The log-in door needs only the controller; its choices are
                                // controller methods.
                                UnlockController.Screen.LoginDoors -> LoginDoorsScreen(controller)
                                is UnlockController.Screen.ChooseUsername ->
                                    CreateUsernameScreen(controller, screen)

                                is UnlockController.Screen.CreatePassword ->
                                    CreatePasswordScreen(controller, screen)

                                is UnlockController.Screen.ReadyToVerify ->
                                    ReadyToVerifyScreen(controller, screen)

                                is UnlockController.Screen.RemoveAccount ->
                                    RemoveAccountScreen(
                                        controller,
                                        screen,
                                        networkToggle.active,
                                    )

                                is UnlockController.Screen.RaltevioLoginDoor ->
                                    RaltevioLoginScreen(controller, screen)

                                is UnlockController.Screen.NewWalletPhrase ->
                                    PhraseScreen(controller, screen)

                                // The seed-phrase door is an object screen with no data, so its
                                // phrase lives in SeedPhraseScreen's own state.
                                UnlockController.Screen.SeedPhraseDoor ->
                                    SeedPhraseScreen(controller)

                                is UnlockController.Screen.SeedPhraseResult ->
                                    SeedResultScreen(controller, screen)

                                is UnlockController.Screen.ChoosePin -> ChoosePinScreen(controller, screen)
                                // The hardware steps, from intro to confirm, and both lock screens
                                // each get the controller and, where the screen carries data, that
                                // screen.
                                UnlockController.Screen.HardwareIntro -> HardwareIntroScreen(controller)
                                is UnlockController.Screen.HardwareSearch -> HardwareSearchScreen(controller, screen)
                                is UnlockController.Screen.HardwarePermission -> HardwarePermissionScreen(controller, screen)
                                is UnlockController.Screen.HardwarePaths -> HardwarePathsScreen(controller, screen)
                                is UnlockController.Screen.HardwareConfirm -> HardwareConfirmScreen(controller, screen)
                                is UnlockController.Screen.Locked -> LockScreen(controller, screen)
                                is UnlockController.Screen.PrivacyLocked -> PrivacyLockScreen(controller, screen)
                                is UnlockController.Screen.Unlocked ->
                                    SolanaPayScreen(
                                        solanaPay,
                                        screen.address,
                                        controller.signer,
                                        screen.hardware,
                                        { solanaPay.clear() },
                                        ((identityController.state as? IdentityController.State.Ready)?.snapshot
                                            ?: (identityController.state as? IdentityController.State.Failed)?.snapshot)
                                            ?.identityAddress,
                                    )
                            }
                            // The network setting shows on the doors and the lock screens.
                            val home = controller.screen is UnlockController.Screen.Doors
                            // Both the PIN lock and the whole-app lock count as locked for showing
                            // the network setting.
                            val locked = controller.screen is UnlockController.Screen.Locked ||
                                controller.screen is UnlockController.Screen.PrivacyLocked
                            // The setting is disabled through busy, so the network can't change
                            // while the controller is working.
                            if (home || locked) {
                                HorizontalDivider()
                                // NetworkSetting gets the toggle itself, not just its config, so
                                // it can change the active network.
                                NetworkSetting(
                                    network = networkToggle,
                                    busy = controller.busy,
                                )
                            }
                            // named() turns the notice's text into a string; a non-null detail is
                            // appended after one space, so text "A" with detail "B" shows as "A
                            // B".
                            controller.notice?.let { notice ->
                                val text = named(notice.text)
                                Text(
                                    text = notice.detail?.let { "$text $it" } ?: text,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // The hardware prompt shows only while the controller holds one.
                            controller.ledgerPrompt?.let {
                                LedgerPromptText(it)
                            }
                            // The bar goes last, under the notice, and shows for as long as busy
                            // is true.
                            if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

/**
 * First-run doors: create an account, log in, recover, or scan. Every door is
 * disabled while the controller is busy.
 */
@Composable
private fun DoorsScreen(
    controller: UnlockController,
    config: NetworkConfig,
    onRecover: () -> Unit,
    onScan: () -> Unit,
) {
    // The title is formatted with brandName(), as are other texts that name the brand.
    Text(
        stringResource(R.string.doors_title, brandName()),
        style = MaterialTheme.typography.headlineSmall,
    )
    // The body names the active network, so the user sees which network an account will be made
    // on.
    Text(
        stringResource(
            R.string.doors_body,
            networkName(config.network),
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Every door calls the controller directly and is disabled while it is busy.
    Button(
        onClick = controller::chooseCreateAccount,
        enabled = !controller.busy,
    ) {
        createAccountButtonText()
    }
    // The create note has two wordings, chosen by whether a hardware key is available.
    Text(
        stringResource(
            if (controller.hardwareAvailable) {
                R.string.doors_create_body
            } else {
                R.string.doors_create_body_no_ledger
            },
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    Button(
        onClick = controller::chooseLogIn,
        enabled = !controller.busy,
    ) {
        logInButtonText()
    }
    // Same choice as the create note, by hardwareAvailable.
    Text(
        stringResource(
            if (controller.hardwareAvailable) {
                R.string.doors_log_in_body
            } else {
                R.string.doors_log_in_body_no_ledger
            },
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    // Recover and scan call lambdas from the caller rather than the controller, but still respect
    // its busy flag.
    TextButton(
        onClick = onRecover,
        enabled = !controller.busy,
    ) {
        recoverButtonText()
    }
    Text(
        stringResource(R.string.recover_door_body),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    TextButton(
        onClick = onScan,
        enabled = !controller.busy,
    ) {
        scanButtonText()
    }
    Text(
        stringResource(R.string.scan_body),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The "Log in" door: RALTEVIO Login, the seed phrase, and a hardware key when
 * one is available.
 */
@Composable
private fun LoginDoorsScreen(controller: UnlockController) {
    // The log-in choices follow, in the same button-then-note layout as the first doors.
    Text(stringResource(R.string.log_in_title), style = MaterialTheme.typography.headlineSmall)
    Button(
        onClick = controller::chooseRaltevioLogin,
        enabled = !controller.busy,
    ) {
        raltevioLoginButtonText()
    }
    Text(
        stringResource(R.string.doors_raltevio_login_body),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider()
    Button(
        onClick = controller::chooseSeedPhrase,
        enabled = !controller.busy,
    ) {
        seedPhraseButtonText()
    }
    Text(
        stringResource(R.string.doors_seed_phrase_body, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    // The hardware door and its divider are left out entirely when no hardware key is available.
    if (controller.hardwareAvailable) {
        HorizontalDivider()
        Button(
            onClick = controller::chooseHardware,
            enabled = !controller.busy,
        ) {
            hardwareButtonText()
        }
        Text(
            stringResource(R.string.doors_hardware_body),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // back() returns a Boolean, but as a button callback its result is ignored.
    TextButton(
        onClick = controller::back,
        enabled = !controller.busy,
    ) {
        backButtonText()
    }
}

/** Asks a new account for its username, with a way back. */
@Composable
private fun CreateUsernameScreen(
    controller: UnlockController,
    username: UnlockController.Screen.ChooseUsername,
) {
    // Arguments are positional, so their order must match UsernameForm's parameters: title, body,
    // problem, rejected, busy, button label, submit callback, then the lookup.
    UsernameForm(
        stringResource(R.string.create_username_title),
        stringResource(R.string.create_username_body),
        username.problem,
        username.rejected,
        controller.busy,
        stringResource(R.string.username_continue_button),
        controller::chooseUsername,
        controller.usernameLookup,
    )
    // Back is disabled while busy, like the form.
    TextButton(
        onClick = controller::back,
        enabled = !controller.busy,
    ) {
        backButtonText()
    }
}

/**
 * Shows the username and address of the account about to be made, a note when the LEDGER method
 * was chosen, and two buttons: one calls startAccountCheck, the other cancelDoor.
 */
@Composable
private fun ReadyToVerifyScreen(
    controller: UnlockController,
    verify: UnlockController.Screen.ReadyToVerify,
) {
    Text(
        text = stringResource(R.string.create_ready_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.create_ready_body, verify.username),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = stringResource(R.string.set_up_address_label),
        style = MaterialTheme.typography.bodySmall,
    )
    // Addresses are set in monospace throughout these screens, so look-alike characters stay
    // apart.
    Text(
        text = verify.address,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    // The extra note shows only for the LEDGER create method.
    if (verify.method == UnlockController.CreateMethod.LEDGER) {
        Text(
            text = stringResource(R.string.create_ready_ledger),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    Button(onClick = { controller.startAccountCheck() }, enabled = !controller.busy) {
        txt(R.string.create_not_yet)
    }
    TextButton(onClick = { controller.cancelDoor() }, enabled = !controller.busy) {
        txt(R.string.common_back)
    }
}

/**
 * Asks whether to remove the stored account; replacing picks the title, the account kind picks the
 * body, and the network config names where the removal applies.
 */
@Composable
private fun RemoveAccountScreen(
    controller: UnlockController,
    account: UnlockController.Screen.RemoveAccount,
    config: NetworkConfig,
) {
    Text(
        text = stringResource(
            if (account.replacing) R.string.remove_account_replace_title else R.string.remove_account_title,
        ),
        style = MaterialTheme.typography.headlineSmall,
    )
    // The when is an expression without else, so it must cover every AccountKind; a new kind will
    // not compile until it gets a text here.
    Text(
        text = when (account.kind) {
            AccountKind.PASSWORD -> stringResource(R.string.remove_account_password)
            AccountKind.SEED -> stringResource(R.string.remove_account_seed)
            AccountKind.LEDGER -> stringResource(R.string.remove_account_ledger)
            AccountKind.UNKNOWN -> stringResource(R.string.remove_account_unknown)
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // The scope text names the active network.
    Text(
        text = stringResource(R.string.remove_account_scope, networkName(config.network)),
        style = MaterialTheme.typography.bodySmall,
    )
    // confirmRemoveAccount removes; keepAccount leaves the account as it is; both wait out busy.
    Button(onClick = { controller.confirmRemoveAccount() }, enabled = !controller.busy) {
        txt(R.string.remove_account_action)
    }
    TextButton(onClick = { controller.keepAccount() }, enabled = !controller.busy) {
        txt(R.string.remove_account_keep)
    }
}

// Sign-in screen for the Raltevio login door, with its username and password fields.
@Composable
private fun RaltevioLoginScreen(
    controller: UnlockController,
    door: UnlockController.Screen.RaltevioLoginDoor,
) {
    // Seeded from the door's username, and seeded again when that changes.
    var username by rememberSaveable(door.username) { mutableStateOf(door.username) }
    // Unlike the username, the password uses plain remember, so it is not restored after a
    // configuration change or process death.
    var password by remember { mutableStateOf("") }
    // Worked out again on each recomposition, and used both for the button and for the keyboard's
    // Done action.
    val canContinue = SubmitRules.signIn(
        busy = controller.busy,
        username = username,
        password = password,
    )

    Text(
        stringResource(R.string.sign_in_title, brandName()),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        stringResource(R.string.sign_in_body),
        style = MaterialTheme.typography.bodyMedium,
    )

    // Stop the keyboard helping with capitals or correction; the principal is
    // whatever was typed, exactly.
    val plain = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Next,
    )

    // The autofill content type marks this field as the username.
    OutlinedTextField(
        value = username,
        onValueChange = { username = it },
        modifier = Modifier
            .fillMaxWidth()
            .credentialEntry()
            .semantics { contentType = ContentType.Username },
        enabled = !controller.busy,
        label = { Text(stringResource(R.string.sign_in_username_label)) },
        singleLine = true,
        keyboardOptions = plain,
    )

    // The password options copy the plain ones, changing only the keyboard type and the action, so
    // this field ends the form with Done.
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier = Modifier
            .fillMaxWidth()
            .credentialEntry()
            .semantics { contentType = ContentType.Password },
        enabled = !controller.busy,
        label = { Text(stringResource(R.string.sign_in_password_label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = plain.copy(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                if (canContinue) controller.signIn(username, password)
            },
        ),
    )

    // The button and the Done action both pass the current username and password to signIn.
    Button(
        onClick = { controller.signIn(username, password) },
        enabled = canContinue,
    ) {
        Text(stringResource(R.string.sign_in_continue))
    }

    // The passkey note shows under the button.
    Text(
        stringResource(R.string.sign_in_no_passkey),
        style = MaterialTheme.typography.bodySmall,
    )

    // Back is disabled while busy, like the fields.
    TextButton(onClick = { controller.back() }, enabled = !controller.busy) {
        Text(stringResource(R.string.back))
    }
}

/**
 * Shows the new wallet's recovery phrase, word by word, with the screen secured, and enables
 * Continue only after the user ticks that they wrote it down.
 */
@Composable
private fun PhraseScreen(
    controller: UnlockController,
    phrase: UnlockController.Screen.NewWalletPhrase,
) {
    // The activity may be null, and then the flag calls below do nothing.
    val activity = LocalActivity.current
    // Keep the phrase out of screenshots and the recents preview while it is shown.
    DisposableEffect(activity) {
        // The flag is set when the screen enters composition, or when the activity changes.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // Cleared when the screen leaves composition, so later screens can be captured again.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Starts unticked and is saved, so a rotation keeps the tick but a fresh visit starts over.
    var wroteItDown by rememberSaveable { mutableStateOf(false) }
    Text(stringResource(R.string.phrase_title), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(R.string.phrase_body), style = MaterialTheme.typography.bodyMedium)
    // Labels count from 1: the first word is shown as word 1.
    phrase.words.forEachIndexed { index, word ->
        Text(
            stringResource(R.string.phrase_word, index + 1, word),
            style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = wroteItDown,
            onCheckedChange = { wroteItDown = it },
            enabled = !controller.busy,
        )
        Text(stringResource(R.string.phrase_confirm), style = MaterialTheme.typography.bodyMedium)
    }
    // Needs both the tick and an idle controller.
    Button(
        onClick = { controller.phraseWrittenDown() },
        enabled = !controller.busy && wroteItDown,
    ) { Text(stringResource(R.string.phrase_continue)) }
    // Back here calls cancelDoor, not back().
    TextButton(onClick = { controller.cancelDoor() }, enabled = !controller.busy) {
        Text(stringResource(R.string.action_back))
    }
}

/**
 * Seed-phrase import: the user enters a seed phrase, which is handed to
 * [UnlockController] for import. The import action is gated by [SubmitRules].
 */
@Composable
private fun SeedPhraseScreen(controller: UnlockController) {
    // Keep the screen out of screenshots and the recents preview while the
    // phrase may be visible; the flag is cleared when the composition leaves.
    val activity = LocalActivity.current
    // Keyed on the activity, so a new activity also gets the flag and the old one has it cleared.
    DisposableEffect(activity) {
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // Held with remember only, so the typed phrase does not go into saved instance state and is
    // lost on a configuration change.
    var phrase by remember { mutableStateOf("") }
    // Both the Done action and the import button use this one check.
    val mayImport = SubmitRules.importPhrase(controller.busy, phrase)
    Text(
        text = stringResource(R.string.import_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = stringResource(R.string.import_body),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The Password keyboard type keeps the keyboard's suggestions off the phrase, while the field
    // stays multi-line with room for three lines.
    OutlinedTextField(
        value = phrase,
        onValueChange = { phrase = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !controller.busy,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
        label = { Text(stringResource(R.string.import_phrase_label)) },
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        keyboardActions =
            KeyboardActions(onDone = { if (mayImport) controller.importSeedPhrase(phrase) }),
        singleLine = false,
        minLines = 3,
    )

    // Import passes the raw text; any splitting or trimming of words is up to the controller.
    Button(
        enabled = mayImport,
        onClick = { controller.importSeedPhrase(phrase) },
    ) {
        Text(stringResource(R.string.import_button))
    }

    // The passphrase note shows under the import button.
    Text(
        text = stringResource(R.string.import_passphrase_note),
        style = MaterialTheme.typography.bodySmall,
    )

    // Back is disabled while busy.
    TextButton(
        enabled = !controller.busy,
        onClick = { controller.back() },
    ) {
        Text(stringResource(R.string.import_back))
    }
}

/**
 * Seed-phrase import result: the address derived from the entered phrase and,
 * when one was found, the identity address, followed by the matching actions.
 */
@Composable
private fun SeedResultScreen(
    controller: UnlockController,
    result: UnlockController.Screen.SeedPhraseResult,
) {
    // A non-null identity address picks the found title, body and buttons; null picks the none
    // variants.
    val extra = result.identityAddress
    Text(
        text =
            stringResource(
                if (extra != null) R.string.import_found_title else R.string.import_none_title,
            ),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text =
            stringResource(
                if (extra != null) R.string.import_found_body else R.string.import_none_body,
            ),
        style = MaterialTheme.typography.bodyMedium,
    )
    if (extra != null) {
        Text(
            text = stringResource(R.string.import_found_card_label),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(text = extra, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
        // The extra note shows only when a found identity's authority is not primary.
        if (!result.isPrimaryAuthority) {
            Text(
                text = stringResource(R.string.import_found_extra),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The phrase's own account: label, address and, for a non-zero index, the
    // account index note.
    Text(text = stringResource(R.string.set_up_address_label), style = MaterialTheme.typography.bodySmall)
    // The phrase's own address always shows, found identity or not.
    Text(text = result.address, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
    // Index 0 shows no note; any other index shows the number as stored.
    if (result.accountIndex != 0) {
        Text(
            text = stringResource(R.string.import_account_index, result.accountIndex),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // With no identity found, the user can create an account with the imported key or just
    // continue.
    if (extra == null) {
        // No identity address found: offer to create an account with the imported key.
        Button(
            enabled = !controller.busy,
            onClick = { controller.createAccountWithImportedKey() },
        ) {
            Text(stringResource(R.string.import_create))
        }
        TextButton(
            enabled = !controller.busy,
            onClick = { controller.seedResultConfirmed() },
        ) {
            Text(stringResource(R.string.import_result_continue))
        }
    } else {
        // With an identity found, continuing is the only forward step.
        Button(
            enabled = !controller.busy,
            onClick = { controller.seedResultConfirmed() },
        ) {
            Text(stringResource(R.string.import_found_continue))
        }
    }

    // Back is offered in both cases.
    TextButton(
        enabled = !controller.busy,
        onClick = { controller.back() },
    ) {
        Text(stringResource(R.string.import_result_back))
    }
}

/**
 * Lets the user choose a PIN (entered twice) and, where the device supports it,
 * opt into biometrics as well.
 */
@Composable
private fun ChoosePinScreen(controller: UnlockController, pin: UnlockController.Screen.ChoosePin) {
    // Both PIN fields use plain remember, so their contents are not saved across configuration
    // changes.
    val newPin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Biometrics is opt-in convenience, default ON, only offered when the device has it.
    // Saved so the choice survives configuration changes.
    val withBiometrics = rememberSaveable { mutableStateOf(true) }
    // Asked once when the screen enters composition; a later change on the device is not seen
    // until it is composed again.
    val hasBiometrics = remember { controller.biometricsAvailable() }
    // Uses MIN_PIN_CHARS, the same bound the too-short hint prints.
    val longEnough = newPin.value.length >= MIN_PIN_CHARS
    // Two empty fields count as matching, and nothing is shown for them.
    val match = newPin.value == confirm.value
    // The submit button and the second field's Done action share this gate.
    val canChoose = SubmitRules.choosePin(controller.busy, newPin.value, confirm.value)
    // The switch starts on and is hidden without biometrics, so the hasBiometrics check keeps a
    // hidden, still-on switch from asking for biometrics.
    fun submit() {
        controller.finishWithPin(newPin.value, hasBiometrics && withBiometrics.value)
    }
    Text(stringResource(R.string.set_up_title), style = MaterialTheme.typography.headlineSmall)
    // The body text depends on which door led here.
    Text(
        when (pin.door) {
            // A new password account and a sign-in share one body text.
            UnlockController.Door.NEW_ACCOUNT_PASSWORD,
            UnlockController.Door.RALTEVIO_LOGIN -> stringResource(R.string.set_up_body_signed_in, brandName())
            UnlockController.Door.NEW_ACCOUNT_SEED -> stringResource(R.string.set_up_body_new_wallet)
            UnlockController.Door.SEED_PHRASE -> stringResource(R.string.set_up_body_seed_phrase)
            UnlockController.Door.RECOVERY -> stringResource(R.string.set_up_body_recovered)
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // What is being secured: the wallet address, plus the identity address when
    // there is one.
    Text(stringResource(R.string.set_up_address_label), style = MaterialTheme.typography.bodySmall)
    // The address shows in monospace, under its label.
    Text(
        pin.address,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    // The card label and identity address show only when there is one.
    pin.identityAddress?.let { identity ->
        Text(stringResource(R.string.set_up_card_label), style = MaterialTheme.typography.bodySmall)
        Text(
            identity,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
    // No onDone, so the first field's keyboard shows Next.
    PinField(
        value = newPin.value,
        onChange = { newPin.value = it },
        labelId = R.string.pin_label,
        enabled = !controller.busy,
    )
    // Done submits only when canChoose holds; otherwise the key does nothing.
    PinField(
        value = confirm.value,
        onChange = { confirm.value = it },
        labelId = R.string.pin_again_label,
        enabled = !controller.busy,
        onDone = { if (canChoose) submit() },
    )
    // Only one hint shows: too-short wins; the mismatch hint appears only once the first PIN is
    // long enough, and neither hint appears while its field is empty.
    if (newPin.value.isNotEmpty() && !longEnough) Hint(
        pluralStringResource(R.plurals.pin_too_short, MIN_PIN_CHARS, MIN_PIN_CHARS),
    )
    else if (confirm.value.isNotEmpty() && !match) Hint(stringResource(R.string.pin_mismatch))
    // The switch shows only where biometrics exist, which matches the guard in submit.
    if (hasBiometrics) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(stringResource(R.string.set_up_also_biometric), style = MaterialTheme.typography.bodyLarge)
            Switch(
                checked = withBiometrics.value,
                onCheckedChange = { withBiometrics.value = it },
                enabled = !controller.busy,
            )
        }
    }
    // A reference to the local submit function, the same call the Done action makes.
    Button(onClick = ::submit, enabled = canChoose) {
        txt(R.string.set_up_button)
    }
    // New accounts and recoveries get no back button, only a short note.
    if (pin.door == UnlockController.Door.NEW_ACCOUNT_PASSWORD ||
        pin.door == UnlockController.Door.NEW_ACCOUNT_SEED ||
        pin.door == UnlockController.Door.RECOVERY
    ) {
        // These three doors get the note in place of a back button.
        Text(
            stringResource(R.string.account_keep_open),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // Sign-in and seed-phrase doors can go back.
        TextButton(onClick = { controller.back() }, enabled = !controller.busy) { backButtonText() }
    }
}

/**
* Unlocking a wallet, and waiting out a lockout.
*
* While a lockout is running, the remaining time is refreshed every half second until it ends.
*/
@Composable
private fun LockScreen(controller: UnlockController, locked: UnlockController.Screen.Locked) {
    // The PIN uses plain remember and is not saved across configuration changes.
    val pin = remember { mutableStateOf("") }

    // Keyed on the deadline, so a new lockout starts a new countdown; the first value comes from
    // millisUntil, which gives 0 for a deadline of 0 or less and never goes below 0.
    val remaining = remember(locked.lockedUntilMillis) { mutableLongStateOf(millisUntil(locked.lockedUntilMillis)) }
    // With a deadline 1200 ms away, the values run 1200, about 700, about 200, then 0, and the
    // loop ends; with no lockout the loop never runs.
    LaunchedEffect(locked.lockedUntilMillis) {
        while (remaining.longValue > 0) {
            delay(TICK_MILLIS)
            remaining.longValue = millisUntil(locked.lockedUntilMillis)
        }
    }

    Text(stringResource(R.string.unlock_title), style = MaterialTheme.typography.headlineSmall)
    // The lockout line shows only while time remains, with waitText rounding up.
    if (remaining.longValue > 0) {
        Text(
            stringResource(R.string.unlock_locked_out, waitText(remaining.longValue)),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // The remaining time goes into the gate, so no PIN can be sent during a lockout.
    val canSubmit = SubmitRules.unlock(controller.busy, remaining.longValue, pin.value)
    // The field is also locked during a lockout, not just while busy.
    PinField(
        value = pin.value,
        onChange = { pin.value = it },
        labelId = R.string.pin_label,
        enabled = !controller.busy && remaining.longValue == 0L,
        onDone = {
            if (canSubmit) {
                controller.unlockWithPin(pin.value)
            }
        },
    )
    // Same call as the keyboard's Done, behind the same gate.
    Button(onClick = { controller.unlockWithPin(pin.value) }, enabled = canSubmit) {
        Text(stringResource(R.string.unlock_button))
    }
    // The biometric button needs only an idle controller; the lockout does not disable it.
    if (locked.biometricOffered) {
        TextButton(onClick = { controller.unlockWithBiometric() }, enabled = !controller.busy) {
            Text(stringResource(R.string.unlock_biometric))
        }
    }
}

/**
* The whole app's lock.
*
* When the device's screen lock can be asked for, this offers to unlock; otherwise it says why
* it cannot and offers to continue without a screen lock.
*/
@Composable
private fun PrivacyLockScreen(
    controller: UnlockController,
    locked: UnlockController.Screen.PrivacyLocked,
) {
    // The title names the app with appName().
    Text(
        stringResource(R.string.privacy_locked_title, appName()),
        style = MaterialTheme.typography.headlineSmall
    )
    // Three availabilities; only AVAILABLE offers the device unlock.
    when (locked.availability) {
        ScreenLock.Availability.AVAILABLE -> {
            Text(stringResource(R.string.privacy_locked_body), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { controller.unlockPrivacy() }, enabled = !controller.busy) {
                Text(stringResource(R.string.privacy_unlock))
            }
        }

        // NONE_SET and UNAVAILABLE share the button but differ in the message, which the inner
        // when picks.
        ScreenLock.Availability.NONE_SET, ScreenLock.Availability.UNAVAILABLE -> {
            val message = when (locked.availability) {
                ScreenLock.Availability.NONE_SET -> R.string.privacy_no_screen_lock
                else -> R.string.privacy_screen_lock_unavailable
            }
            Text(stringResource(message, appName()), style = MaterialTheme.typography.bodyMedium)
            // Lets the user go on without the device screen lock.
            Button(
                onClick = { controller.continueWithoutScreenLock() },
                enabled = !controller.busy
            ) {
                Text(stringResource(R.string.privacy_continue_without_lock))
            }
        }
    }
}

/**
* The whole-app lock setting: tells whether the lock is on and offers a button that toggles it.
*/
@Composable
fun PrivacyLockSetting(controller: UnlockController, enabled: Boolean) {

    // The on text names the app; the off text takes no argument.
    Text(
        text = if (enabled) stringResource(R.string.privacy_setting_on, appName())
        else stringResource(R.string.privacy_setting_off),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The button sends the opposite of the current setting, so its label says what it turns to.
    TextButton(onClick = { controller.setPrivacyLock(!enabled) }, enabled = !controller.busy) {
        Text(
            stringResource(
                if (enabled) R.string.privacy_turn_off else R.string.privacy_turn_on
            )
        )
    }
}

/**
 * Visual palette for the wallet: the brand colours of its dark scheme. Elevated card surfaces are
 * expressed with transparency over the dark field.
 */
val BrandField: Color = Color(0xFF0D1016)
/**
 * Its look depends on the colour drawn beneath it.
 */
val BrandElevatedCard = Color.White.copy(alpha = 0.08f)
/**
 * Each On colour below is for text and icons drawn over the colour of the same name.
 */
private val BrandPrimary: Color = Color(0xFFA6E22E)
private val BrandOnPrimary: Color = Color(0xFF0D1016)
private val BrandSecondary: Color = Color(0xFF5BE3ED)
private val BrandOnSecondary: Color = Color(0xFF0D1016)
private val BrandError: Color = Color(0xFFFF716A)
private val BrandOnError: Color = Color(0xFF0D1016)
private val BrandOnSurface: Color = Color(0xFFEBEDF2)

/**
 * Background and surface share one colour, and surfaceVariant takes the translucent card colour;
 * roles not set here keep darkColorScheme's defaults.
 */
val BrandColorScheme =
    darkColorScheme(
        primary = BrandPrimary,
        onPrimary = BrandOnPrimary,
        secondary = BrandSecondary,
        onSecondary = BrandOnSecondary,
        background = BrandField,
        onBackground = BrandOnSurface,
        surface = BrandField,
        onSurface = BrandOnSurface,
        surfaceVariant = BrandElevatedCard,
        onSurfaceVariant = BrandOnSurface,
        error = BrandError,
        onError = BrandOnError,
    )

/** The bundled brand typeface, one family shared by all text styles. */
private val BrandUi = FontFamily(Font(R.font.outfit))

/** Type scale, drawn from the single brand family. */
val WalletTypography =
    Typography(
        // Display: the tappable amount field and the live balance.
        displayLarge = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.Medium, fontSize = 56.sp, lineHeight = 60.sp),
        // Headline and title.
        headlineMedium = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 34.sp),
        titleMedium = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.Medium, fontSize = 18.sp),
        // Body.
        bodyLarge = TextStyle(fontFamily = BrandUi, fontSize = 16.sp, lineHeight = 22.sp),
        labelLarge = TextStyle(fontFamily = BrandUi, fontWeight = FontWeight.Medium, fontSize = 14.sp),
    )

/** The brand mark. */
@Composable
fun BrandMark() {
    // The description is the app name, so screen readers read the mark as the app.
    Image(
        painter = painterResource(R.drawable.brand_mark),
        contentDescription = appName(),
        modifier = Modifier.size(48.dp),
    )
}

/** The padding of the brand scheme's text buttons: Material's own. */
private val schemePadding = ButtonDefaults.TextButtonContentPadding

/** The privacy toggle; its label says what tapping it does. */
@Composable
fun RowScope.PrivacyLockSetting(
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    // weight(1f) shares the row's width with its siblings; when enabled, the label is the off one,
    // since that is what a tap does.
    TextButton(
        onClick = onToggle,
        modifier = Modifier.weight(1f),
        contentPadding = schemePadding,
        content = { Text(stringResource(if (enabled) R.string.privacy_setting_off_button else R.string.privacy_setting_on_button)) },
    )
}

/**
 * The alerts settings: the push title and body, a request button while notifications are not
 * granted, then either a note that push is unavailable for hardware accounts or the push section
 * for this account.
 */
@Composable
fun AlertsSection(
    notifications: NotificationPermission,
    push: PushController,
    key: SigningKey?,
    address: String,
    identity: String,
    hardware: Boolean,
) {
    Text(stringResource(R.string.push_title), style = MaterialTheme.typography.titleMedium)
    Text(
        stringResource(R.string.rotation_notifications_body, appName()),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The request button shows only while permission is missing, and hides once granted() reports
    // true.
    if (!notifications.granted()) {
        TextButton(
            onClick = { notifications.request() },
            content = { Text(stringResource(R.string.turn_on_alerts, appName())) },
        )
    }
    // Hardware accounts get a note in place of the push controls.
    if (hardware) {
        Text(
            stringResource(R.string.ledger_push_unavailable),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        PushSection(push, key, address, identity)
    }
}

/**
 * Push delivery settings for this device: shows the controller's state and a button that turns push
 * on or off.
 */
@Composable
private fun PushSection(
    push: PushController,
    key: SigningKey?,
    address: String,
    identity: String,
) {
    // Enabling push needs an activity; with none, the enable button does nothing.
    val activity = LocalActivity.current
    // Publishes this device's registration once a signing key is available; re-runs whenever the
    // address, identity or key changes, and when an endpoint arrives that the gateway does not hold.
    LaunchedEffect(address, identity, key, push.state is PushController.State.Unpublished) {
        // Without a signing key, nothing is published, however the keys change.
        if (key != null) {
            push.publishIfNeeded(key, address, identity)
        }
    }
    // State is read once so the when and the subscribed check below see the same value.
    val state = push.state
    Text(stringResource(R.string.push_body), style = MaterialTheme.typography.bodySmall)
    when (state) {
        // Each state has its own line; Unpublished and Failed add a reason line, Unpublished only
        // when it has one.
        PushController.State.NoDistributor ->
            Text(stringResource(R.string.push_none), style = MaterialTheme.typography.bodyMedium)
        PushController.State.ServerOff ->
            Text(stringResource(R.string.push_server_off, brandName()), style = MaterialTheme.typography.bodyMedium)
        is PushController.State.Waiting ->
            Text(stringResource(R.string.push_waiting, state.distributor), style = MaterialTheme.typography.bodyMedium)
        is PushController.State.On ->
            Text(stringResource(R.string.push_on, state.distributor), style = MaterialTheme.typography.bodyMedium)
        is PushController.State.Unpublished -> {
            Text(stringResource(R.string.push_unpublished, state.distributor, brandName()), style = MaterialTheme.typography.bodyMedium)
            state.reason?.let { reason ->
                Text(stringResource(R.string.push_reason, reason), style = MaterialTheme.typography.bodySmall)
            }
        }
        is PushController.State.Failed -> {
            Text(stringResource(R.string.push_failed, appName()), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.push_reason, state.reason), style = MaterialTheme.typography.bodySmall)
        }
        // Idle and Available show no line, only the button.
        PushController.State.Idle, PushController.State.Available -> Unit
    }
    // Of the states handled above, Waiting, On, Unpublished and Failed count as subscribed, so in
    // those the button offers to disable.
    val subscribed =
        state !is PushController.State.Idle &&
            state !is PushController.State.Available &&
            state !is PushController.State.NoDistributor &&
            // `On` and `Waiting` carry the active distributor, so the button offers to disable.
            // ServerOff carries none, so it counts as not subscribed.
            state !is PushController.State.ServerOff
    // Disable passes the key even when null; enable goes through the activity.
    TextButton(
        onClick = {
            if (subscribed) {
                push.disable(key, address, identity)
            } else if (activity != null) {
                push.enable(activity)
            }
        },
        enabled = !push.busy && state !is PushController.State.NoDistributor,
        content = { Text(stringResource(if (subscribed) R.string.push_disable else R.string.push_enable)) },
    )
}

/**
 * Portfolio with a title row and refresh button, then a loading line, the snapshot body with a bar
 * while refreshing, or a failure hint over the last snapshot.
 */
@Composable
fun PortfolioSection(
    portfolio: PortfolioController,
    holders: Holders,
) {
    // Load on first composition and reload whenever the holders change.
    LaunchedEffect(holders) {
        // The same holders value drives both this load and the refresh button.
        portfolio.refresh(holders)
    }
    val state = portfolio.state
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.portfolio_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        // Refresh is disabled during the first load and while a ready snapshot is refreshing;
        // Idle, Failed and an idle Ready state allow it.
        TextButton(
            onClick = { portfolio.refresh(holders) },
            enabled = state !is PortfolioController.State.Loading &&
                (state !is PortfolioController.State.Ready || !state.refreshing),
        ) {
            Text(stringResource(R.string.portfolio_refresh))
        }
    }
    // Idle and Loading share the loading text.
    when (state) {
        PortfolioController.State.Idle,
        PortfolioController.State.Loading ->
            Text(
                stringResource(R.string.portfolio_loading),
                style = MaterialTheme.typography.bodyMedium,
            )
        is PortfolioController.State.Ready -> {
            // During a refresh, the old snapshot stays on screen under a progress bar.
            if (state.refreshing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            PortfolioBody(portfolio, state.snapshot)
        }
        is PortfolioController.State.Failed -> {
            // Show the failure reason, then the last snapshot if one is still available.
            Hint(stringResource(R.string.portfolio_failed, state.reason))
            // With no earlier snapshot, only the hint shows.
            state.snapshot?.let { PortfolioBody(portfolio, it) }
        }
    }
}

/**
 * One snapshot: the total, a warning on missing prices, a staleness note when old, then one row
 * per asset.
 */
@Composable
private fun PortfolioBody(
    controller: PortfolioController,
    snapshot: PortfolioSnapshot,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            stringResource(R.string.portfolio_total),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The total goes through money, so it is shown in US dollars.
        Text(
            money(snapshot.total),
            style = MaterialTheme.typography.headlineSmall,
        )
    }
    when {
        // A price outage hides the unpriced-rows count; only one of the two lines shows.
        snapshot.priceOutage ->
            Hint(stringResource(R.string.portfolio_prices_unavailable))
        // The count is both the plural quantity and its argument.
        snapshot.unpricedRows > 0 ->
            Text(
                pluralStringResource(
                    R.plurals.portfolio_partial_total,
                    snapshot.unpricedRows,
                    snapshot.unpricedRows,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
    }
    // The snapshot's age is read here, at render time; a minute or more counts as stale.
    val age = controller.ageMillis(snapshot)
    // waitText rounds up, so an age of 90000 ms reads as 2 minutes.
    if (age >= PortfolioController.STALE_AFTER_MILLIS) {
        Text(
            stringResource(R.string.portfolio_stale, waitText(age)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Rows show in snapshot order.
    snapshot.rows.forEach { row -> AssetRow(row) }
}

@Composable
private fun AssetRow(row: PortfolioRow) {
    // The label column takes the free width; the value column stays right-aligned.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Label above the token amount.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            androidx.compose.material3.Text(row.label, style = MaterialTheme.typography.bodyLarge)
            // Amount is cut to the token's decimals, with a cap of 6.
            androidx.compose.material3.Text(
                amountText(row.uiAmount, row.decimals),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // With no known value, show the "unknown" text rather than a zero amount.
        Column(horizontalAlignment = Alignment.End) {
            // Value above the price line.
            androidx.compose.material3.Text(
                row.value?.let { money(it) } ?: stringResource(R.string.portfolio_value_unknown),
                style = MaterialTheme.typography.bodyLarge
            )
            // The price line also says where the price came from.
            androidx.compose.material3.Text(
                priceText(row),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The price line shown under an asset's value. */
@Composable
private fun priceText(row: PortfolioRow): String {
    // With no unit price, the source picks between "unavailable" and "not yet" texts.
    val price = row.unitPrice
        ?: return when (row.priceSource) {
            PriceSource.UNAVAILABLE -> stringResource(R.string.portfolio_price_unavailable)
            else -> stringResource(R.string.portfolio_no_price_yet)
        }
    val formatted = money(price)
    // A price from BONN_CURVE is wrapped in a text naming that source; any other source shows the
    // bare formatted price.
    return when (row.priceSource) {
        PriceSource.BONN_CURVE -> stringResource(R.string.portfolio_price_from_curve, formatted)
        else -> formatted
    }
}

/**
 * Display formatter for a token quantity. Shows at most `decimals` fraction digits (capped
 * at 6), always rounding down. A positive amount below the smallest shown unit is not
 * shown as 0 but as "< " plus that unit, e.g. 0.00000012 with 6 decimals → "< 0.000001".
 */
internal fun amountText(uiAmount: Double, decimals: Int, locale: Locale = Locale.getDefault()): String {
    // Grouping and the decimal separator follow the locale, default or passed in.
    val fmt = NumberFormat.getNumberInstance(locale)
    // A negative decimals value gives 0 digits; above 6 gives 6.
    val digits = decimals.coerceIn(0, MAX_AMOUNT_DIGITS)
    fmt.maximumFractionDigits = digits
    fmt.minimumFractionDigits = 0
    // DOWN cuts toward zero, so 1.2345679 with 6 digits shows as 1.234567, never rounded up.
    fmt.roundingMode = RoundingMode.DOWN
    // digits 0 gives 1.0, so a positive 0.5 with 0 decimals shows as "< 1".
    val smallest = 10.0.pow(-digits)
    // Only positive amounts below the smallest unit take the "<" form; zero and negatives go
    // straight to the formatter.
    return if (uiAmount > 0 && uiAmount < smallest) {
        "< ${fmt.format(smallest)}"
    } else {
        fmt.format(uiAmount)
    }
}

/**
 * Display formatter for a USD amount — 2 fraction digits normally, but up to 6 for
 * nonzero amounts under $1 so a small amount doesn't show as `$0.00`.
 */
internal fun money(amount: Double): String {
    // Always US-dollar format in the US locale, whatever the device locale.
    val fmt = NumberFormat.getCurrencyInstance(Locale.US)
    // The minimum stays at 2 digits: 0.05 shows as $0.05 and 0.000125 as $0.000125, while 1.5
    // shows as $1.50 and 0 as $0.00.
    if (amount != 0.0 && abs(amount) < 1.0) fmt.maximumFractionDigits = SMALL_MONEY_DIGITS
    return fmt.format(amount)
}

/**
 * Biometric unlock setting: when enabled, offers to turn it off; otherwise,
 * if the device has usable biometrics, asks for the PIN to enable it.
 */
@Composable
fun BiometricSetting(
    controller: UnlockController,
    enabled: Boolean,
) {
    // Already enrolled: say so, and offer to turn it off.
    if (enabled) {
        // The on text needs no PIN.
        Text(
            stringResource(R.string.unlocked_biometric_on),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The remembered lambda stays the same across recompositions unless the controller
        // changes.
        TextButton(
            onClick = remember(controller) { { controller.disableBiometric() } },
            enabled = !controller.busy,
        ) {
            Text(stringResource(R.string.biometric_disable))
        }
        // Returns early, so none of the enable UI below is composed.
        return
    }

    // No usable biometric on this device: say nothing and offer
    // nothing.
    if (!remember { controller.biometricsAvailable() }) return

    // Holds the PIN only while the offer is shown; not saved across configuration changes.
    var pin by remember { mutableStateOf("") }
    Text(
        stringResource(R.string.unlocked_biometric_offer),
        style = MaterialTheme.typography.bodyMedium,
    )
    // One gate for both the Done action and the enable button.
    val canEnable = SubmitRules.enableBiometric(controller.busy, pin)
    // onDone is built again whenever canEnable changes, so it never acts on a stale gate, and it
    // reads the PIN from state when it fires.
    PinField(
        value = pin,
        onChange = remember { { pin = it } },
        labelId = R.string.pin_label,
        enabled = !controller.busy,
        onDone = remember(canEnable, controller) { { if (canEnable) controller.enableBiometric(pin) } },
    )
    // Reads the PIN from state at click time; the enabled flag carries the gate.
    TextButton(
        onClick = remember(controller) { { controller.enableBiometric(pin) } },
        enabled = canEnable,
    ) {
        Text(stringResource(R.string.biometric_enable))
    }
}

/**
 * A PIN entry: password-masked and requesting a *numeric* keypad.
 *
 * The keyboard shows Done when [onDone] is given, Next otherwise.
 */
@Composable
fun PinField(
    value: String,
    onChange: (String) -> Unit,
    labelId: Int,
    enabled: Boolean,
    onDone: (() -> Unit)? = null,
) {
    // NumberPassword asks for a digit keypad but does not strip other characters; a paste can
    // still hold any text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().credentialEntry(),
        enabled = enabled,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        label = { Text(stringResource(labelId)) },
    )
}


/**
 * A masked password entry that tags itself with the given autofill
 * [ContentType]. The keyboard shows Done when [onDone] is given, Next
 * otherwise.
 */
@Composable
private fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    labelId: Int,
    enabled: Boolean,
    type: ContentType,
    onDone: (() -> Unit)? = null,
) {
    // The content type is set on this field's own semantics, without merging its children, so
    // autofill sees the given type.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .credentialEntry()
            .semantics(mergeDescendants = false) { contentType = type },
        enabled = enabled,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        // Keep autocorrect from learning the password.
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        label = { Text(stringResource(labelId)) },
    )
}

/** A short warning line, in the error colour but not shouting. */
@Composable
fun Hint(text: String) {
    // Error colour at body size, so warnings stand out without a heading style.
    Text(
        text,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Why an address will not do, in words the user can act on. */
@Composable
fun addressErrorText(reason: AddressException): String = when (reason) {
    is AddressException.Empty -> stringResource(R.string.address_error_empty)
    is AddressException.WrongLength -> {
        // The length is converted to Int for the plural quantity and its argument, and the
        // character error converts its index the same way; with no else, the when must cover every
        // AddressException case.
        val length = reason.length.toInt()
        pluralStringResource(R.plurals.address_error_length, length, length)
    }
    is AddressException.InvalidCharacter ->
        stringResource(R.string.address_error_character, reason.character, reason.index.toInt())
}

/** A wait, in the largest whole unit that fits, rounded up. */
@Composable
fun waitText(millis: Long): String {
    // Rounds up to whole seconds: 1 ms gives 1 second, and 0 gives 0 seconds.
    val seconds = ((millis + 999) / 1000).toInt()
    return when {
        // Hours round up again: 3601 seconds read as 2 hours.
        seconds >= 3600 -> {
            val hours = (seconds + 3599) / 3600
            pluralStringResource(R.plurals.wait_hours, hours, hours)
        }
        // 61 seconds read as 2 minutes; 3599 seconds as 60 minutes.
        seconds >= 60 -> {
            val minutes = (seconds + 59) / 60
            pluralStringResource(R.plurals.wait_minutes, minutes, minutes)
        }
        else -> pluralStringResource(R.plurals.wait_seconds, seconds, seconds)
    }
}

/** Milliseconds left until [deadline], or 0 if there is none or it has passed. */
private fun millisUntil(deadline: Long): Long =
    if (deadline <= 0) 0L else (deadline - System.currentTimeMillis()).coerceAtLeast(0L)

/**
 * Asks a new account for a password entered twice, shows the controller's problem with it, and
 * offers other ways to create the account, seed or hardware key, behind a toggle.
 */
@Composable
private fun CreatePasswordScreen(
    controller: UnlockController,
    password: UnlockController.Screen.CreatePassword,
) {
    // Both entries use plain remember and are not saved across configuration changes, unlike the
    // toggle.
    var pass by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var showOtherWays by rememberSaveable { mutableStateOf(false) }

    Text(stringResource(R.string.create_password_title), style = MaterialTheme.typography.headlineSmall)
    Text(
        stringResource(R.string.create_password_form_body, password.username),
        style = MaterialTheme.typography.bodyMedium,
    )

    // The gate looks only at the first entry; whether the second matches is left to the
    // controller, which reports it back as a problem.
    val enabled = SubmitRules.newPassword(controller.busy, pass)
    // One lambda for the button and the keyboard's Done, so both send the same pair.
    val submit = { controller.submitNewPassword(pass, again) }

    PasswordField(
        pass, { pass = it }, R.string.sign_in_password_label, !controller.busy,
        ContentType.NewPassword,
    )
    // Submitting from the keyboard only goes through once the form may be submitted.
    PasswordField(
        again, { again = it }, R.string.create_password_again_label, !controller.busy,
        ContentType.NewPassword, { if (enabled) submit() },
    )
    // The problem comes from the screen the controller built, not from local checks.
    password.problem?.let { problem ->
        Hint(
            when (problem) {
                // 8 goes in as both the plural quantity and its argument.
                UnlockController.PasswordProblem.TOO_SHORT ->
                    pluralStringResource(R.plurals.recover_password_short, 8, 8)
                UnlockController.PasswordProblem.MISMATCH ->
                    stringResource(R.string.recover_password_mismatch)
            },
        )
    }
    // The first argument is the onClick, the same submit as the Done action.
    Button(submit, enabled = enabled) {
        Text(stringResource(R.string.sign_in_recover_unlock))
    }

    HorizontalDivider()
    TextButton(
        onClick = { showOtherWays = !showOtherWays },
        enabled = !controller.busy,
    ) {
        Text(stringResource(
            if (showOtherWays) {
                R.string.create_other_ways_hide
            } else {
                R.string.create_other_ways
            },
        ))
    }
    // Seed creation always shows; the hardware option also needs hardwareAvailable.
    if (showOtherWays) {
        Button(
            onClick = { controller.chooseCreateMethod(UnlockController.CreateMethod.SEED) },
            enabled = !controller.busy,
        ) {
            Text(stringResource(R.string.create_choose_seed))
        }
        Text(stringResource(R.string.create_seed_body), style = MaterialTheme.typography.bodySmall)
        if (controller.hardwareAvailable) {
            Button(
                onClick = { controller.chooseCreateMethod(UnlockController.CreateMethod.LEDGER) },
                enabled = !controller.busy,
            ) {
                Text(stringResource(R.string.create_choose_ledger))
            }
            Text(
                stringResource(R.string.create_ledger_body),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Back is disabled while busy.
    TextButton(
        onClick = { controller.back() },
        enabled = !controller.busy,
    ) {
        Text(stringResource(R.string.back))
    }
}

/** The label of a button or field: the string [id], looked up on each composition. */
@Composable
private fun txt(@StringRes id: Int) = Text(stringResource(id))

// The labels of the doors screens' buttons.
@Composable
private fun createAccountButtonText() = txt(R.string.doors_create_button)

/**
 * Each helper emits a Text in place and returns Unit, so it must be called inside composable
 * content such as a button's.
 */
@Composable
private fun logInButtonText() = txt(R.string.doors_log_in_button)

@Composable
private fun recoverButtonText() = txt(R.string.recover_door_button)

@Composable
private fun scanButtonText() = txt(R.string.scan_button)

@Composable
private fun raltevioLoginButtonText() = txt(R.string.doors_raltevio_login_button)

@Composable
private fun seedPhraseButtonText() = txt(R.string.doors_seed_phrase_button)

@Composable
private fun hardwareButtonText() = txt(R.string.doors_hardware_button)

@Composable
private fun backButtonText() = txt(R.string.back_button)
