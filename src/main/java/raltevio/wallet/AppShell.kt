/*
 * Keeps the shell's navigation state in Compose snapshot state, so any change to a tab, overlay
 * flag or Money sub-view recomposes the screens that read it. UnlockedShell reads that state to
 * pick exactly one content pane, checking in a fixed order: inbox, diagnostics, gear, Map, Jury,
 * Money, web You, native You. Its launched effects load the acting-as and You data, poll the inbox
 * count, move to You while a rotation is pending, and hand any pending deep-link path to openPath.
 * ShellBack collects the current state, asks BackRouting for a single step and applies it. TopBar
 * and BottomTabs change the same flags in response to taps.
 */
package raltevio.wallet

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import raltevio.wallet.identity.IdentityController
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.inbox.InboxController
import raltevio.wallet.nft.NftController
import raltevio.wallet.platform.AppRoutes
import raltevio.wallet.platform.PlatformView
import raltevio.wallet.platform.SessionAgreement
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.push.PushController
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.scan.CodeScanner
import raltevio.wallet.send.SendController
import raltevio.wallet.solanapay.SolanaPayController
import raltevio.wallet.swap.SwapController
import raltevio.wallet.verify.DonationSettings
import raltevio.wallet.verify.PendingRecovery
import raltevio.wallet.verify.VerifyController
import raltevio.wallet.you.ActingController
import raltevio.wallet.you.Load
import raltevio.wallet.you.YouController

/**
 * Main-canvas navigation state: the selected tab, the overlay flags, the Money
 * sub-view and the pending deep-link path.
 */
class AppShell {
    /** The bottom tab pill. */
    var tab: Tab by mutableStateOf(Tab.MAP)

    /**
     * When set, the inbox pane wins over every other pane in UnlockedShell, whatever the tab.
     */
    var inbox: Boolean by mutableStateOf(false)
    /**
     * The gear screen is only shown while the tab is YOU; on other tabs this flag has no visible
     * effect.
     */
    var gear: Boolean by mutableStateOf(false)
    /**
     * Only shown together with gear on the YOU tab, and it is checked before gear, so setting it
     * while gear is set swaps the gear screen for diagnostics.
     */
    var diagnostics: Boolean by mutableStateOf(false)
    var debugTools: Boolean by mutableStateOf(false)
    /**
     * While no group is being acted for, this chooses the web You surface over the native YouTab.
     */
    var youWeb: Boolean by mutableStateOf(false)

    /** The Money tab's sub-view; `OVERVIEW` is the normal landing screen. */
    var moneyView: MoneyView by mutableStateOf(MoneyView.OVERVIEW)

    /** Pending deep-link path, captured by the default [openPath]. */
    var pendingPath: String? by mutableStateOf(null)

    /** Sink for a deep-link path. Defaults to storing it in [pendingPath]. */
    var openPath: (String) -> Unit = { pendingPath = it }

    /** Closes the inbox, gear and diagnostics overlays and switches to the surface's tab. */
    fun show(surface: AppRoutes.Surface) {
        // Unlike showYou, this leaves youWeb as it is, so going back to YOU through here can still
        // land on the web You surface.
        inbox = false
        gear = false
        diagnostics = false
        // The when covers every Surface value with no else branch, so adding a Surface makes this
        // fail to compile until it is mapped to a tab.
        tab = when (surface) {
            AppRoutes.Surface.MAP -> Tab.MAP
            AppRoutes.Surface.JURY -> Tab.JURY
            AppRoutes.Surface.YOU -> Tab.YOU
        }
    }

    /** Closes the inbox, gear, diagnostics and web overlays and switches to the YOU tab. */
    fun showYou() {
        // youWeb is also cleared so You opens on the native dashboard. An acting group still sends
        // the YOU tab to the web surface, because UnlockedShell checks acting.acting first.
        inbox = false
        gear = false
        diagnostics = false
        youWeb = false
        tab = Tab.YOU
    }

    /** The Money tab's sub-view. */
    enum class MoneyView { OVERVIEW, SEND, RECEIVE, SWAP, NFTS }

    /** The bottom pill. */
    enum class Tab { MAP, JURY, MONEY, YOU }

    /**
     * Example for tabOnUnlock: current MONEY with a rotation pending gives YOU. Current MONEY with
     * none pending stays MONEY.
     */
    companion object {
        /** Taps that reveal the debug tools. */
        const val DEBUG_TAPS = 7

        /** The tab to show on unlock: YOU while a rotation is pending, else the current one. */
        fun tabOnUnlock(current: Tab, rotationPending: Boolean): Tab =
            if (rotationPending) Tab.YOU else current
    }
}

/**
 * The unlocked shell. Map and Jury are embedded web surfaces; Money and You are native.
 */
@Composable
fun UnlockedShell(
    shell: AppShell,
    controller: UnlockController,
    screen: UnlockController.Screen.Unlocked,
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
    pendingRecovery: PendingRecovery,
    donations: DonationSettings,
    profile: ProfileController,
    network: NetworkToggle,
    scanner: CodeScanner,
    placeholderNote: PlaceholderNote,
    you: YouController,
    acting: ActingController,
    inbox: InboxController,
) {
    // With a null signer, the loading and polling effects below start but do nothing.
    val signer = controller.signer
    // A Failed identity state still carries a snapshot, so both Ready and Failed count as ready
    // here; any other state yields null.
    val identityReady = when (val state = identity.state) {
        is IdentityController.State.Ready -> state.snapshot
        is IdentityController.State.Failed -> state.snapshot
        else -> null
    }
    // The acting-as switcher lists the controlled groups; load it with the shell.
    val identityAddress = identityReady?.identityAddress
    // Keyed on both addresses, so the effect is cancelled and rerun when the unlocked key changes
    // or the identity address first appears or changes.
    LaunchedEffect(screen.address, identityAddress) {
        signer?.let {
            acting.load(it)
            you.load(it, identityAddress)
        }
    }
    // Polls without end until the composition leaves or screen.address changes. Either one cancels
    // the coroutine during delay.
    LaunchedEffect(screen.address) {
        signer?.let {
            while (true) {
                inbox.refreshCount(it)
                delay(InboxController.POLL_MILLIS)
            }
        }
    }
    // A pending rotation lands on You.
    val rotationPending = identityReady?.pendingRotation != null
    // The extra shell.tab check stops a rerun from calling showYou while already on YOU, which
    // would close the gear, diagnostics and web overlays.
    LaunchedEffect(screen.address, rotationPending) {
        if (AppShell.tabOnUnlock(shell.tab, rotationPending) == AppShell.Tab.YOU && shell.tab != AppShell.Tab.YOU) {
            shell.showYou()
        }
    }
    // A pending web path opens once the shell is up.
    LaunchedEffect(shell.pendingPath) {
        // The path is cleared before it is handed on, so each captured path is passed to openPath
        // once instead of on every run of this effect.
        shell.pendingPath?.let {
            shell.pendingPath = null
            shell.openPath(it)
        }
    }

    // Back walks the app's own levels and finally sends the app to the background.
    ShellBack(shell, web, acting, send, swap, you)

    // The first matching branch wins, so the order of these conditions sets which pane takes
    // priority.
    Column(Modifier.safeDrawingPadding().fillMaxSize()) {
        TopBar(shell, acting, inbox, you)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The inbox gets openPath so a tapped item can open a web path; the trailing
                // lambda closes the overlay.
                shell.inbox -> Scrolling { InboxScreen(inbox, signer, shell.openPath) { shell.inbox = false } }
                shell.gear && shell.diagnostics && shell.tab == AppShell.Tab.YOU ->
                    Scrolling { WebDiagnosticsScreen(web) { shell.diagnostics = false } }
                shell.gear && shell.tab == AppShell.Tab.YOU ->
                    Scrolling {
                        GearScreen(shell, controller, screen, push, notifications, network, scanner, identityAddress, you) { shell.gear = false }
                    }
                // The Map and Jury branches each ask web.view for their own surface's view.
                shell.tab == AppShell.Tab.MAP ->
                    WebSurface(web.view(AppRoutes.Surface.MAP), screen, identityReady, web)
                shell.tab == AppShell.Tab.JURY ->
                    WebSurface(web.view(AppRoutes.Surface.JURY), screen, identityReady, web)
                shell.tab == AppShell.Tab.MONEY ->
                    MoneyTab(shell, controller, screen, portfolio, swap, send, nfts, solanaPay, identityReady, you, placeholderNote)
                // Only the YOU tab reaches this point, since MAP, JURY and MONEY are all matched
                // above.
                acting.acting != null || shell.youWeb -> {
                    val group = acting.acting
                    val view = web.view(AppRoutes.Surface.YOU)
                    // Acting-as entering (or re-entering) a group shows THAT group's page.
                    LaunchedEffect(group) {
                        // The group page is loaded only when the view is not already under it, so
                        // re-entering keeps any deeper page. For group "abc", "/group/abc/members"
                        // stays loaded, while "/profile" or a null path loads "/group/abc".
                        group?.let {
                            val path = view.currentPath
                            if (path == null || !path.startsWith("/group/$it")) view.load("/group/$it")
                        }
                    }
                    Column(Modifier.fillMaxSize()) {
                        // The return button is only offered for the plain web continuation. While
                        // acting for a group, this page is that group's page.
                        if (group == null) {
                            // Native→web continuation of the You tab; one tap back to the native
                            // dashboard.
                            TextButton(onClick = { shell.youWeb = false }, modifier = Modifier.padding(horizontal = 8.dp)) {
                                Text("‹ ${stringResource(R.string.you_title)}")
                            }
                        }
                        // The weight gives the web view all the height left under the optional
                        // return button.
                        WebSurface(view, screen, identityReady, web, Modifier.weight(1f))
                    }
                }
                else ->
                    Scrolling {
                        YouTab(shell, controller, screen, identity, cancel, verify, pendingRecovery, donations, profile, you, acting)
                    }
            }
        }
        // The notice and the progress bar sit between the content and the tabs, so they show on
        // every pane.
        controller.notice?.let { notice ->
            Text(named(notice.text), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
        }
        if (controller.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        BottomTabs(shell)
    }
}

/**
 * Back inside the shell walks the app's own levels, then sends the app to the background.
 * The order lives in [BackRouting].
 */
@Composable
private fun ShellBack(
    shell: AppShell,
    web: WebPage,
    acting: ActingController,
    send: SendController,
    swap: SwapController,
    you: YouController,
) {
    // LocalActivity can be null; the Leave step then does nothing.
    val activity = LocalActivity.current
    // The handler is always enabled, so it takes every back press while the shell is composed,
    // including the last one.
    BackHandler {
        val group = acting.acting
        // MONEY has no web view. YOU has one only while the web You surface is showing, so page
        // history is passed to BackRouting only for a visible web page.
        val surface = when (shell.tab) {
            AppShell.Tab.MAP -> AppRoutes.Surface.MAP
            AppShell.Tab.JURY -> AppRoutes.Surface.JURY
            AppShell.Tab.MONEY -> null
            AppShell.Tab.YOU -> if (group != null || shell.youWeb) AppRoutes.Surface.YOU else null
        }
        val view = surface?.let { web.view(it) }
        // All ordering decisions live in BackRouting. This method only gathers the state and
        // applies the single step it returns.
        val step = BackRouting.shell(
            tab = shell.tab,
            inbox = shell.inbox,
            gear = shell.gear,
            diagnostics = shell.diagnostics,
            money = BackRouting.money(
                view = shell.moneyView,
                send = send.state,
                swap = swap.state,
                move = you.move,
            ),
            youWeb = shell.youWeb,
            actingGroup = group,
            page = view?.let { BackRouting.Page(it.canGoBackNow, it.currentPath) },
        )
        when (step) {
            BackRouting.Step.CloseInbox -> shell.inbox = false
            BackRouting.Step.CloseDiagnostics -> shell.diagnostics = false
            BackRouting.Step.CloseGear -> shell.gear = false
            is BackRouting.Step.OnMoney -> when (step.money) {
                BackRouting.Money.CLEAR_MOVE -> you.clearMove()
                // Stepping back out of a send/swap view clears it.
                BackRouting.Money.CLEAR_SEND -> send.clear()
                BackRouting.Money.CLEAR_SWAP -> swap.clear()
                // Returning to the overview also clears any send in progress before switching the
                // sub-view.
                BackRouting.Money.OVERVIEW -> {
                    send.clear()
                    shell.moneyView = AppShell.MoneyView.OVERVIEW
                }
                BackRouting.Money.MAP -> shell.show(AppRoutes.Surface.MAP)
                BackRouting.Money.STAY -> Unit
            }
            BackRouting.Step.PageBack -> view?.goBack()
            // Because of the startsWith check in UnlockedShell, going home to the group page also
            // avoids a reload by the acting-as effect.
            BackRouting.Step.PageHome -> {
                // Acting for a group, home is that group's page (BackRouting.homeOf);
                // otherwise the surface's base path.
                if (group != null && surface == AppRoutes.Surface.YOU) view?.goHome(BackRouting.homeOf(group)) else view?.goHome()
            }
            BackRouting.Step.NativeYou -> shell.youWeb = false
            BackRouting.Step.ShowMap -> shell.show(AppRoutes.Surface.MAP)
            // The task is moved to the background rather than finishing the activity, so the shell
            // state survives.
            BackRouting.Step.Leave -> activity?.moveTaskToBack(true)
        }
    }
}

/** Padded scrolling column for the native shell screens. */
@Composable
fun Scrolling(content: @Composable () -> Unit) {
    // The scroll state is remembered per call site, so each native screen keeps its own scroll
    // position while it stays composed.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

@Composable
private fun BottomTabs(shell: AppShell) {
    val tabs = listOf(
        AppShell.Tab.MAP to R.string.tab_map,
        AppShell.Tab.JURY to R.string.tab_jury,
        AppShell.Tab.MONEY to R.string.tab_money,
        AppShell.Tab.YOU to R.string.tab_you,
    )
    // selectedTabIndex uses the enum ordinal, so the tabs list must stay in the Tab declaration
    // order MAP, JURY, MONEY, YOU.
    TabRow(selectedTabIndex = shell.tab.ordinal) {
        // A tab shows as selected only while the inbox is closed, even though the indicator still
        // follows the ordinal.
        tabs.forEach { (tab, label) ->
            Tab(
                selected = shell.tab == tab && !shell.inbox,
                onClick = {
                    shell.inbox = false
                    // Switching tabs closes the gear and diagnostics screens.
                    if (tab != shell.tab) {
                        // Tapping the tab that is already selected keeps gear and diagnostics
                        // open.
                        shell.gear = false
                        shell.diagnostics = false
                    }
                    // Tapping Money again returns it to the overview.
                    if (tab == AppShell.Tab.MONEY && shell.tab == AppShell.Tab.MONEY) {
                        // This check runs before shell.tab is assigned. After the assignment it
                        // would also be true on the first tap into Money and reset the sub-view.
                        shell.moneyView = AppShell.MoneyView.OVERVIEW
                    }
                    shell.tab = tab
                },
                text = { Text(stringResource(label)) },
            )
        }
    }
}

/**
 * The header holds the acting-as switcher and the inbox bell. Choosing an identity goes through
 * acting.set, and the bell toggles the inbox overlay.
 */
@Composable
private fun TopBar(shell: AppShell, acting: ActingController, inbox: InboxController, you: YouController) {
    // Whether the switcher menu is open is local to this composable and is not kept in AppShell.
    var switcher by remember { mutableStateOf(false) }
    // Label for acting as yourself, with the handle once the profile is loaded.
    val own = when (val profile = you.profile) {
        is Load.Ready -> profile.value?.username
        else -> null
    }
    // The handle is used only once the profile has loaded as Ready with a username; otherwise the
    // generic self label is shown.
    val selfLabel = if (own != null) stringResource(R.string.acting_self_handle, own) else stringResource(R.string.acting_self)
    // The header names the acting group, or yourself.
    val identityLabel = when (acting.acting) {
        // An acting group with no name falls back to the unnamed-group label.
        null -> selfLabel
        else -> acting.actingName() ?: stringResource(R.string.acting_unnamed_group)
    }
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                TextButton(onClick = { switcher = true }) {
                    Text(
                        stringResource(R.string.acting_as, identityLabel),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Every menu item closes the switcher before it acts, disabled status rows
                // included.
                DropdownMenu(expanded = switcher, onDismissRequest = { switcher = false }) {
                    // Picking yourself only clears the acting group and does not change the tab.
                    DropdownMenuItem(text = { Text(selfLabel) }, onClick = { switcher = false; acting.set(null) })
                    // Until the groups load as Ready, no group rows are listed; the status rows
                    // below explain why.
                    val groups = (acting.groups as? Load.Ready)?.value.orEmpty()
                    // Picking a group also calls showYou, so the YOU tab's acting branch opens
                    // that group's page.
                    groups.forEach { group ->
                        DropdownMenuItem(
                            text = { Text(group.name ?: stringResource(R.string.acting_unnamed_group)) },
                            onClick = { switcher = false; acting.set(group.address); shell.showYou() },
                        )
                    }
                    // NeedsPass and Failed each add one disabled row; loading or a ready list adds
                    // none.
                    when (val groupsLoad = acting.groups) {
                        Load.NeedsPass -> DropdownMenuItem(
                            text = { Text(stringResource(R.string.you_needs_pass_groups)) },
                            onClick = { switcher = false },
                            enabled = false,
                        )
                        is Load.Failed -> DropdownMenuItem(
                            text = { Text(stringResource(R.string.you_groups_failed)) },
                            onClick = { switcher = false },
                            enabled = false,
                        )
                        else -> Unit
                    }
                    HorizontalDivider()
                    // A new group goes through shell.openPath, so by default it is stored as
                    // pendingPath and opened by the effect in UnlockedShell.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.acting_new_group)) },
                        onClick = { switcher = false; shell.openPath("/group/new") },
                    )
                }
            }
            // The bell toggles the inbox, so a second tap closes it again.
            IconButton(onClick = { shell.inbox = !shell.inbox }) {
                // An unknown count is treated as zero, which hides the badge and uses the plain
                // bell description.
                val unread = inbox.unread ?: 0
                val bellDescription = if (unread > 0) {
                    pluralStringResource(R.plurals.inbox_bell_unread, unread, unread)
                } else {
                    stringResource(R.string.inbox_bell)
                }
                // The badge text is capped: 42 shows "42", 99 shows "99", and 150 shows "99+".
                BadgedBox(
                    badge = {
                        if (unread > 0) Badge { Text(if (unread > MAX_BADGE) "$MAX_BADGE+" else unread.toString()) }
                    },
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_bell),
                        contentDescription = bellDescription,
                    )
                }
            }
        }
    }
}

/**
 * This is the most unread items the badge writes out in full.
 */
private const val MAX_BADGE = 99

/**
 * Compares the app's unlocked key and identity with the page's session through SessionAgreement,
 * then passes that result to WebTab with the page host.
 */
@Composable
private fun WebSurface(
    view: PlatformView,
    unlocked: UnlockController.Screen.Unlocked,
    identity: IdentitySnapshot?,
    page: WebPage,
    modifier: Modifier = Modifier,
) {
    // appIdentityKnown separates "no snapshot yet" from a snapshot whose identityAddress is itself
    // null, which a null appIdentity alone cannot tell apart.
    val attachment = SessionAgreement.compare(
        appKey = unlocked.address,
        appIdentity = identity?.identityAddress,
        appIdentityKnown = identity != null,
        page = view.provider.session,
    )
    // identity stays null until an identity snapshot exists.
    WebTab(view, view.provider, attachment, page.origin.host, modifier.fillMaxSize(), identity = identity?.identityAddress)
}
