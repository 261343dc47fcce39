package raltevio.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import raltevio.wallet.you.ActingController
import raltevio.wallet.you.YouController

private const val MAX_AMOUNT_DIGITS = 6
private const val SMALL_MONEY_DIGITS = 6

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
    val screen = controller.screen
    val active = screen as? UnlockController.Screen.Unlocked
    // address is null on every screen except Unlocked, so the effect key changes on lock and
    // unlock and the identity is refreshed again even when the same account comes back.
    val address = active?.address

    // Refresh the identity whenever a different account becomes active.
    LaunchedEffect(address) { active?.address?.let { identity.refresh(it) } }

    // LocalRaltevioColors is read only inside this wrapper, so the backdrops below follow the colours
    // it provides.
    WalletTheme {
        when (controller.screen) {
            is UnlockController.Screen.Loading -> {
                // A solid theme shows the loading screen as a plain themed background with no
                // animation; otherwise the unlock animation is centred on black.
                val solid = LocalRaltevioColors.current.isSolid
                Box(
                    Modifier.fillMaxSize()
                        .background(if (solid) LocalRaltevioColors.current.background else Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    if (!solid) RaltevioAnimation(RaltevioScene.UNLOCK_PROGRESS, size = 64.dp)
                }
            }
            is UnlockController.Screen.Locked ->
                LockScreen(controller, pendingRecovery)
            is UnlockController.Screen.NeedsPin ->
                PinScreen(controller, pendingRecovery)
            is UnlockController.Screen.Unlocked -> {
                // Uses the same backdrop rule as the loading screen, so moving from loading to
                // home keeps the same background colour.
                val solid = LocalRaltevioColors.current.isSolid
                Box(Modifier.fillMaxSize()
                    .background(if (solid) LocalRaltevioColors.current.background else Color.Black)) {
                    // The lock and delete actions are passed down as callbacks, so HomeScreen
                    // never holds the UnlockController itself.
                    HomeScreen(
                        address = active?.address.orEmpty(),
                        swap = swap,
                        portfolio = portfolio,
                        identity = identity,
                        send = send,
                        push = push,
                        notifications = notifications,
                        cancel = cancel,
                        nfts = nfts,
                        solanaPay = solanaPay,
                        web = web,
                        verify = verify,
                        camera = camera,
                        pendingRecovery = pendingRecovery,
                        donations = donations,
                        profile = profile,
                        network = network,
                        scanner = scanner,
                        placeholderNote = placeholderNote,
                        you = you,
                        acting = acting,
                        inbox = inbox,
                        shell = shell,
                        onLock = { controller.lock() },
                        onDelete = { controller.deleteVault() },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}
