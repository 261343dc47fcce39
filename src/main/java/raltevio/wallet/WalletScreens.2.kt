package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import raltevio.wallet.identity.IdentityController
import raltevio.wallet.inbox.InboxController
import raltevio.wallet.nft.NftController
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.push.PushController
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.scan.CodeScanner
import raltevio.wallet.send.SendController
import raltevio.wallet.solanapay.SolanaPayController
import raltevio.wallet.swap.SwapController
import raltevio.wallet.verify.CameraCapture
import raltevio.wallet.verify.DonationSettings
import raltevio.wallet.verify.PendingRecovery
import raltevio.wallet.verify.VerifyController
import raltevio.wallet.verify.VerifyScreen
import raltevio.wallet.you.ActingController
import raltevio.wallet.you.YouController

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
    Surface(modifier = Modifier.fillMaxSize()) {
        when {
            // Verification is checked first and replaces the whole surface, network banner
            // included, so it wins over a running scan and over an unlocked wallet.
            verify.state != VerifyController.State.Idle ->
                VerifyScreen(verify, capture)

            // A scan also covers the whole surface; it is checked after verification, so
            // verification shows if both are active.
            scanner.state != CodeScanner.State.Idle ->
                ScanScreen(scanner)

            else -> Column(modifier = Modifier.fillMaxSize()) {
                NetworkBanner(networkToggle.active)
                // weight(1f) gives the body all the height the banner leaves. On the main network
                // nothing is consumed, so the body applies the full safe-drawing insets itself.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        // Stop the network banner's top inset bleeding into the
                        // body, or the body adds it back as its own padding.
                        .consumeWindowInsets(
                            if (networkToggle.active.isTestNetwork)
                                WindowInsets.safeDrawing
                                    .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                            else WindowInsets(0),
                        ),
                ) {
                    // A pending payment link takes the place of the unlocked shell.
                    if (unlocked != null && solanaPay.state == SolanaPayController.State.Idle) {
                        // unlocked being non-null is what selects the shell here; the back handler
                        // and the form below use controller.screen instead.
                        UnlockedShell(
                            shell = shell,
                            controller = controller,
                            unlocked = unlocked,
                            portfolio = portfolio,
                            identityController = identityController,
                            swap = swap,
                            send = send,
                            push = push,
                            notify = notify,
                            cancel = cancel,
                            nft = nft,
                            solanaPay = solanaPay,
                            webPage = webPage,
                            verify = verify,
                            recovery = recovery,
                            donations = donations,
                            profile = profile,
                            networkToggle = networkToggle,
                            scanner = scanner,
                            placeholder = placeholder,
                            you = you,
                            acting = acting,
                            inbox = inbox,
                        )
                    } else {
                        // Back steps through the unlock flow; when there is
                        // nothing left to step back to, the app goes to the
                        // background.
                        val activity = LocalActivity.current
                        // The handler is off for Unlocked, so it does not take back presses while
                        // the payment screen shows; those go to other registered handlers or the
                        // activity's default.
                        BackHandler(enabled = controller.screen !is UnlockController.Screen.Unlocked) {
                            // back() returning false means there is no earlier step. The task is
                            // moved back rather than finished, so the activity survives; with no
                            // activity, the press does nothing.
                            if (!controller.back()) activity?.moveTaskToBack(true)
                        }
                        // Safe-drawing padding is applied before the scroll so the insets stay
                        // fixed, while the 24dp padding sits inside the scroll and moves with the
                        // content.
                        Column(
                            modifier = Modifier
                                .safeDrawingPadding()
                                .verticalScroll(rememberScrollState())
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // The screen is read once into a local so the `is` branches below can
                            // smart-cast it; a property read again in each branch would not
                            // narrow.
                            val screen = controller.screen
                            // The placeholder note appears only above the doors screen, before its
                            // content.
                            if (screen == UnlockController.Screen.Doors) PlaceholderNoteCard(placeholder)
                            // This branch sees Unlocked only when a payment link is pending. The
                            // identity address comes from a Ready or Failed snapshot and is null
                            // in any other identity state.
                            when (screen) {
                                UnlockController.Screen.Starting ->
                                    Text(
                                        stringResource(R.string.app_name),
                                        style = MaterialTheme.typography.headlineSmall,
                                    )

                                // Both callbacks leave the unlock flow indirectly: once verify or
                                // scanner leaves Idle, the branches above take over the surface.
                                UnlockController.Screen.Doors ->
                                    DoorsScreen(
                                        controller,
                                        networkToggle.active,
                                        { verify.startRecovery() },
                                        { scanner.start() },
                                    )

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

                                UnlockController.Screen.SeedPhraseDoor ->
                                    SeedPhraseScreen(controller)

                                is UnlockController.Screen.SeedPhraseResult ->
                                    SeedResultScreen(controller, screen)

                                is UnlockController.Screen.ChoosePin -> ChoosePinScreen(controller, screen)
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
                            // Both lock variants count as locked for the network setting.
                            val locked = controller.screen is UnlockController.Screen.Locked ||
                                controller.screen is UnlockController.Screen.PrivacyLocked
                            if (home || locked) {
                                HorizontalDivider()
                                NetworkSetting(
                                    toggle = networkToggle,
                                    busy = controller.busy,
                                )
                            }
                            // Detail is appended after a space, so text "A" with detail "B" shows
                            // "A B"; with no detail only the text shows.
                            controller.notice?.let { notice ->
                                val text = notice.text.named()
                                Text(
                                    text = notice.detail?.let { "$text $it" } ?: text,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // The ledger prompt follows any notice, so an error stays above the
                            // device instructions.
                            controller.ledgerPrompt?.let {
                                LedgerPromptText(it)
                            }
                            // The progress bar comes last and shows only while the controller is
                            // busy; the same flag goes to the network setting.
                            if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
