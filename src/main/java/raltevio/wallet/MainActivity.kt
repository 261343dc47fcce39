/*
 * Builds every controller of the wallet in onCreate and hands them to the WalletApp composition.
 * They share one Solana RPC client, one HTTP transport, a vault directory chosen by the active
 * network, and two single-thread executors: background for repository work and vaultThread for
 * unlock and cookie work. Launch and new intents are offered in turn as a Solana Pay link, a check
 * handoff and a login link, and then any waiting notification tap is taken. Paths from web views
 * or from outside go through AppRoutes into apply, which may change the acting address and then
 * stays, loads a web surface or shows a native screen. Stopping either holds the unlock for a
 * grace period or locks at once, and locking or erasing runs dropSession, which clears every
 * controller's account state.
 */
package raltevio.wallet

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import raltevio.wallet.account.HttpAccountApi
import raltevio.wallet.account.LoginLink
import raltevio.wallet.doors.CardLookup
import raltevio.wallet.doors.HardwareDoor
import raltevio.wallet.doors.SeedPhraseDoor
import raltevio.wallet.identity.IdentityController
import raltevio.wallet.identity.IdentityRepository
import raltevio.wallet.identity.IdentityStore
import raltevio.wallet.identity.StandingReader
import raltevio.wallet.inbox.HttpInboxApi
import raltevio.wallet.inbox.InboxController
import raltevio.wallet.ledger.AndroidLedgerPermissions
import raltevio.wallet.ledger.DmkLedgerDevices
import raltevio.wallet.ledger.LedgerAvailability
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.net.NetworkChoiceStore
import raltevio.wallet.net.NetworkSwitch
import raltevio.wallet.net.PlatformSession
import raltevio.wallet.net.SessionCookieScope
import raltevio.wallet.nft.DasClient
import raltevio.wallet.nft.NftController
import raltevio.wallet.nft.NftRepository
import raltevio.wallet.platform.AndroidFilePicker
import raltevio.wallet.platform.AppRoutes
import raltevio.wallet.platform.CheckPurpose
import raltevio.wallet.platform.ConnectGrantStore
import raltevio.wallet.platform.PageLog
import raltevio.wallet.platform.PageProvider
import raltevio.wallet.platform.PlatformOrigin
import raltevio.wallet.platform.PlatformView
import raltevio.wallet.platform.SessionHandoff
import raltevio.wallet.platform.VerifyHandoff
import raltevio.wallet.portfolio.JupiterPrices
import raltevio.wallet.portfolio.MintDecimals
import raltevio.wallet.portfolio.PortfolioRepository
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.profile.HttpProfileApi
import raltevio.wallet.profile.ProfileController
import raltevio.wallet.push.PushApi
import raltevio.wallet.push.PushController
import raltevio.wallet.push.PushEndpointStore
import raltevio.wallet.rotation.CancelController
import raltevio.wallet.rotation.RotationAlerts
import raltevio.wallet.rotation.RotationCancel
import raltevio.wallet.rotation.RotationPoll
import raltevio.wallet.scan.CodeScanner
import raltevio.wallet.send.SendController
import raltevio.wallet.send.SendRepository
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.solanapay.SolanaPayController
import raltevio.wallet.solanapay.TransactionRequests
import raltevio.wallet.solanapay.UrlSolanaPayHttp
import raltevio.wallet.swap.JupiterSwap
import raltevio.wallet.swap.PurseSwapSponsor
import raltevio.wallet.swap.SwapController
import raltevio.wallet.swap.SwapRepository
import raltevio.wallet.vault.HardwareKeyStore
import raltevio.wallet.vault.KeystoreDeviceKeys
import raltevio.wallet.vault.PrivacyLockStore
import raltevio.wallet.vault.Vault
import raltevio.wallet.vault.VaultStorage
import raltevio.wallet.vault.AccountKindStore
import raltevio.wallet.verify.AndroidCameraPermission
import raltevio.wallet.verify.CameraCapture
import raltevio.wallet.verify.CameraPermission
import raltevio.wallet.verify.CheckHandoff
import raltevio.wallet.verify.DonationSettings
import raltevio.wallet.verify.Enrolment
import raltevio.wallet.verify.HttpDonationApi
import raltevio.wallet.verify.HttpVerificationApi
import raltevio.wallet.verify.PassLanding
import raltevio.wallet.verify.PendingRecovery
import raltevio.wallet.verify.Recovery
import raltevio.wallet.verify.RecoveryStore
import raltevio.wallet.verify.Renewal
import raltevio.wallet.verify.VerifyController
import raltevio.wallet.you.HttpYouApi
import raltevio.wallet.you.Load
import raltevio.wallet.you.OwnProfile
import raltevio.wallet.you.PurseTopUp
import raltevio.wallet.you.PurseWithdrawals
import raltevio.wallet.you.SessionGate
import raltevio.wallet.you.YouController
import raltevio.wallet.you.ActingController

/**
 * The one activity. It wires the controllers, composes the screens and owns
 * the [UnlockController] together with the dedicated [vaultThread] its vault
 * work runs on.
 */
class MainActivity : FragmentActivity() {
    /**
     * Assigned in onCreate before any of the lambdas that read it can run, because those lambdas
     * are only invoked after setup, by callbacks and controllers.
     */
    private lateinit var controller: UnlockController
    private lateinit var background: ExecutorService
    private lateinit var vaultThread: ExecutorService
    /**
     * Times the absence with SystemClock.elapsedRealtime, which is monotonic and keeps counting
     * during deep sleep, so changes to the wall clock cannot stretch or shorten the grace.
     */
    private val absence = BriefAbsence { SystemClock.elapsedRealtime() }
    /**
     * Posts holdCheck. The same handler removes holdCheck in onStart, dropSession and onDestroy,
     * so at most one delayed check is pending.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs when the grace posted in onStop runs out. It locks only if the absence has lapsed by
     * then, so a return inside the grace leaves the app unlocked.
     */
    private val holdCheck = Runnable { if (absence.lapsed()) lockForStop() }
    /**
     * Created with the activity. Its openPath is wired to this activity's openPath during
     * onCreate.
     */
    private val shell = AppShell()
    private lateinit var portfolio: PortfolioController
    private lateinit var identity: IdentityController
    private lateinit var swap: SwapController
    private lateinit var send: SendController
    private lateinit var cancel: CancelController
    private lateinit var nfts: NftController
    private lateinit var solanaPay: SolanaPayController
    private lateinit var web: WebPage
    private lateinit var files: AndroidFilePicker
    private lateinit var push: PushController
    private lateinit var pageCamera: CameraPermission
    private lateinit var camera: CameraCapture
    private lateinit var verify: VerifyController
    private lateinit var pendingRecovery: PendingRecovery
    private lateinit var scanner: CodeScanner
    private lateinit var donations: DonationSettings
    private lateinit var profile: ProfileController
    private lateinit var you: YouController
    private lateinit var withdrawals: PurseWithdrawals
    private lateinit var platformSession: PlatformSession
    private lateinit var acting: ActingController
    private lateinit var inbox: InboxController
    private lateinit var sessionHandoff: SessionHandoff

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Network and repository work is serialised on this one thread.
        background = Executors.newSingleThreadExecutor()
        // Vault work gets its own single thread. It is serialised and never waits behind tasks
        // queued on background. WebViewCookies also flushes on it.
        vaultThread = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
        // Runs posted work on the main thread.
        val mainExecutor = Executor { task: Runnable -> main.post(task) }
        // All per-account stores below (vault, identity, grants, push endpoint, recovery, privacy
        // lock, account kinds, placeholder note) live under this network's vault directory.
        // Erasing that directory removes them together.
        val network = ActiveNetwork.config
        val vaultDirectory = network.vaultDirectory(filesDir)
        // Its exists check is passed to the vault as boundElsewhere.
        val keyStore = HardwareKeyStore(vaultDirectory)
        val deviceKeys = KeystoreDeviceKeys(
            deviceAlias = network.deviceKeyAlias,
            biometricAlias = network.biometricKeyAlias,
        )
        val api = HttpAccountApi()
        val http = UrlHttpTransport()
        // One RPC client backed by the shared transport, used by every repository, door and reader
        // built below.
        val rpc = SolanaRpc(http)
        val cards = CardLookup(rpc)
        val standingReader = StandingReader(rpc, cards)
        val identityStore = IdentityStore(vaultDirectory)
        // The permission result is registered up front; the ledger permissions
        // that consume it are built right after.
        lateinit var ledgerPermissions: AndroidLedgerPermissions
        // registerForActivityResult has to be called before the activity reaches STARTED, so it
        // runs here in onCreate. The callback reads the lateinit local only when a result arrives,
        // and by then it has been assigned.
        val requestPermissions = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { ledgerPermissions.onResult() }
        ledgerPermissions = AndroidLedgerPermissions(this, requestPermissions)
        // The hardware door exists only where Ledger support is available.
        val hardware = LedgerAvailability.ifSupported {
            // devices is a lambda, so DmkLedgerDevices.get runs only when the controller asks for
            // devices, not during onCreate.
            UnlockController.HardwareSupport(
                devices = { DmkLedgerDevices.get(applicationContext) },
                permissions = ledgerPermissions,
                door = HardwareDoor(cards),
            )
        }
        // The controller runs vault work on vaultThread and posts results through mainExecutor.
        // onCreateAccount and checkHoldsAccount reach verify, which is assigned further down; that
        // is safe because they are only called later. eraseAccount reads the key's address and the
        // stored identity first and withdraws push for them, because the next steps delete the
        // vault directory that holds the identity. Only then does it delete the directory and this
        // network's Keystore keys. Session teardown and WebView clearing are posted to the main
        // thread. later takes its delay in milliseconds, as Handler.postDelayed does.
        controller =
            UnlockController(
                vault = Vault(
                    storage = VaultStorage(vaultDirectory),
                    deviceKeys = deviceKeys,
                    boundElsewhere = keyStore::exists,
                ),
                biometrics = AndroidBiometrics(this, mainExecutor),
                background = vaultThread,
                main = mainExecutor,
                seedPhrase = SeedPhraseDoor(cards),
                hardwareKeys = keyStore,
                hardware = hardware,
                screenLock = AndroidScreenLock(this, mainExecutor),
                privacyLock = PrivacyLockStore(vaultDirectory),
                accountKinds = AccountKindStore(vaultDirectory),
                accounts = api,
                onCreateAccount = { account -> verify.offerSignup(account) },
                eraseAccount = { key ->
                    val address = key?.publicKey()
                    val identity = identityStore.read()?.identity
                    push.withdrawForRemoval(key, address, identity)
                    mainExecutor.execute { dropSession() }
                    vaultDirectory.deleteRecursively()
                    // Clear this network's Keystore keys with its vault; a
                    // failure here is tolerated.
                    runCatching { deviceKeys.deleteAll() }
                    RotationAlerts(applicationContext, network).clear()
                    // The WebView cookies and Web Storage go with the wallet.
                    mainExecutor.execute {
                        // removeAllCookies gets a null callback, so completion is not awaited. Web
                        // Storage is cleared right after, on the same main-thread task.
                        val cookies = CookieManager.getInstance()
                        cookies.removeAllCookies(null)
                        WebStorage.getInstance().deleteAllData()
                    }
                },
                checkHoldsAccount = { verify.keepsAccountAcrossStop() },
                now = { SystemClock.elapsedRealtime() },
                later = { delay, body ->
                    main.postDelayed({ body() }, delay)
                },
            )
        // Token balances and prices. The display name of the token comes from a string resource.
        portfolio = PortfolioController(
            source = PortfolioRepository(rpc, JupiterPrices(http), getString(R.string.token_name)),
            background = background,
            main = mainExecutor,
        )
        // The identity store passed here is the same one eraseAccount reads before the vault is
        // deleted.
        identity = IdentityController(
            source = IdentityRepository(rpc, cards),
            background = background,
            main = mainExecutor,
            store = identityStore,
        )
        // A purse top-up goes through the withdrawals built further down.
        val topUp = object : PurseTopUp {
            // Delegates to withdrawals, which is assigned only later in onCreate. This is safe
            // because a top-up can only start after setup finishes. Swap and send share this one
            // object.
            override fun move(
                signer: AccountSigner,
                identity: String,
                gross: ULong,
            ): String = withdrawals.move(signer, identity, gross)
        }
        // Token decimals are read on chain through the shared RPC client.
        swap = SwapController(
            repository = SwapRepository(rpc, JupiterSwap(http), PurseSwapSponsor()),
            background = background,
            main = mainExecutor,
            mintDecimals = MintDecimals.onChain(rpc),
            topUp = topUp,
        )
        send = SendController(
            SendRepository(rpc, getString(R.string.token_name)),
            background,
            mainExecutor,
            standingReader,
            topUp = topUp,
        )
        // Once a cancel finishes, identity is refreshed, but only while the screen is Unlocked and
        // only for that screen's address. While locked, nothing is refreshed. The same guarded
        // refresh is passed to you, pendingRecovery and verify.
        cancel = CancelController(
            source = RotationCancel(rpc),
            background = background,
            main = mainExecutor,
        ) { (controller.screen as? UnlockController.Screen.Unlocked)?.let { identity.refresh(it.address) } }
        nfts = NftController(
            source = NftRepository(DasClient(), rpc),
            background = background,
            main = mainExecutor,
        )
        solanaPay = SolanaPayController(
            requests = TransactionRequests(UrlSolanaPayHttp(), rpc),
            background = background,
            main = mainExecutor,
        )
        // One origin instance is shared by every platform view, every page provider and the
        // WebPage. Paths are judged as safe against this origin.
        val platformOrigin = PlatformOrigin()
        // Connect grants live in the vault directory, so erasing the account removes them.
        val grants = ConnectGrantStore(vaultDirectory)
        // The camera permission is passed as a lambda because pageCamera is assigned only after
        // the camera request is registered further down.
        files = AndroidFilePicker(this, absence) { pageCamera }
        // Drop captures a previous launch left behind before any picker use.
        files.clearCaptures()
        // Cookies are written through WebViewCookies, whose flushes run on vaultThread. Each
        // report line goes both to logcat and to the in-app page log.
        sessionHandoff = SessionHandoff(
            apiBase = network.apiBase,
            cookies = WebViewCookies(vaultThread),
            report = { line ->
                android.util.Log.w(PageLog.TAG, line)
                PageLog.record(null, line)
            },
        )
        // Builds one PlatformView for every AppRoutes.Surface entry. Each view has its own
        // PageProvider but shares the grant store, origin and handoff. signers and router are
        // function references, so each call sees the current lock state and acting address rather
        // than values captured during onCreate.
        web = WebPage(
            views = AppRoutes.Surface.entries.associateWith { surface ->
                PlatformView(
                    surface = surface,
                    homePath = when (surface) {
                        // The JURY surface starts at "/jury". Every other surface starts at the
                        // origin root.
                        AppRoutes.Surface.JURY -> "/jury"
                        else -> "/"
                    },
                    origin = platformOrigin,
                    provider = PageProvider(platformOrigin, grants, background, mainExecutor),
                    signers = ::pageSigners,
                    onSolanaLink = { link -> solanaPay.offer(link) },
                    walletName = getString(R.string.app_name),
                    apiBase = network.apiBase,
                    router = ::route,
                    handoff = sessionHandoff,
                    appSession = { renew, done -> appSessionForPage(renew, done, mainExecutor) },
                    files = files,
                    absence = absence,
                )
            },
            origin = platformOrigin,
            handoff = sessionHandoff,
        )
        // Push endpoint registration. Its stored endpoint lives in the vault directory and is
        // withdrawn by eraseAccount.
        push = PushController(
            context = applicationContext,
            store = PushEndpointStore(vaultDirectory),
            api = PushApi(),
            background = background,
            main = mainExecutor,
            network = network,
        )
        // The notification-permission result is registered up front, before
        // the permission object that consumes it.
        lateinit var notifications: AndroidNotificationPermission
        // Same pattern as the ledger permissions: the request is registered during onCreate, and
        // the lateinit local is read only when the result callback fires.
        val requestNotifications = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { notifications.onResult() }
        notifications = AndroidNotificationPermission(this, requestNotifications)
        // The same for the camera permission.
        lateinit var cameraPermission: AndroidCameraPermission
        val requestCamera = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { cameraPermission.onResult() }
        cameraPermission = AndroidCameraPermission(this, requestCamera)
        // The same permission object serves the file picker's camera, the scanner and verify, so
        // one grant covers all three.
        pageCamera = cameraPermission
        camera = CameraCapture(applicationContext)
        val verification = HttpVerificationApi()
        val donationApi = HttpDonationApi()
        val passLanding = PassLanding(rpc)
        // A scanned check handoff goes the same way as one opened from a link.
        scanner = CodeScanner(applicationContext, cameraPermission, mainExecutor) { verify.offerHandoff(it) }
        val recovery = Recovery(verification, rpc)
        val recoveryStore = RecoveryStore(vaultDirectory)
        // The signed-in app's platform session; every web view hears of a new one.
        platformSession = PlatformSession()
        // Whichever thread sets the session, the web views are only told on the main thread.
        platformSession.onSession = { session ->
            mainExecutor.execute { web.all.forEach { it.sessionChanged(session) } }
        }
        // The gate wraps the shared platform session. Withdrawals, you, acting and inbox all go
        // through it.
        val gate = SessionGate(platformSession)
        val youApi = HttpYouApi()
        withdrawals = PurseWithdrawals(youApi, gate, rpc)
        you = YouController(
            youApi,
            gate,
            rpc,
            background,
            mainExecutor,
            { (controller.screen as? UnlockController.Screen.Unlocked)?.let { identity.refresh(it.address) } },
            withdrawals,
        )
        // Every platform view hears of a changed acting address; a null address means acting as
        // oneself.
        acting = ActingController(youApi, gate, background, mainExecutor).also { acting ->
            // push the acting address to every open platform WebView
            acting.onChange = { address -> web.all.forEach { view -> view.setActing(address) } }
        }
        inbox = InboxController(HttpInboxApi(), gate, background, mainExecutor)
        // Lets the shell open paths through the same routing as external links.
        shell.openPath = ::openPath
        donations = DonationSettings(donationApi, platformSession, background, mainExecutor)
        profile = ProfileController(HttpProfileApi(), platformSession, background, mainExecutor)
        // A pending recovery that finishes refreshes identity for the unlocked address, as cancel
        // does.
        pendingRecovery = PendingRecovery(
            recovery = recovery,
            store = recoveryStore,
            background = background,
            main = mainExecutor,
            onFinished = { (controller.screen as? UnlockController.Screen.Unlocked)?.let { identity.refresh(it.address) } },
        )
        // The arguments are positional, so their order must match the VerifyController
        // constructor. The recovery callback writes the pending record before the key is handed to
        // the unlock controller. If the process dies in between, the record is still on disk.
        verify = VerifyController(
            verification,
            donationApi,
            passLanding,
            Enrolment(verification, passLanding, api),
            Renewal(verification, passLanding),
            recovery,
            platformSession,
            api,
            camera,
            cameraPermission,
            background,
            mainExecutor,
            { (controller.screen as? UnlockController.Screen.Unlocked)?.let { identity.refresh(it.address) } },
            { opened ->
                // persist the pending recovery before the key is held
                recoveryStore.write(
                    RecoveryStore.Pending(opened.identity, opened.key.publicKey(), opened.signature, null),
                )
                // The recovered key and its identity go to the unlock controller, which takes over
                // holding them.
                controller.holdRecoveredKey(opened.key, opened.identity)
            },
            { created -> controller.accountCreated(created) },
        )
        // A network switch ends the session and locks first; the restart
        // brings the app up on the other network.
        val toggle =
            NetworkToggle(
                current = network,
                switch =
                    NetworkSwitch(
                        active = network.network,
                        choice = NetworkChoiceStore(filesDir),
                        lock = {
                            dropSession()
                            controller.lock()
                        },
                        restart = { NetworkRestartActivity.restart(this) },
                    ),
                sendingOrSwapping = {
                    send.state is SendController.State.Sending || swap.state is SwapController.State.Sending
                },
            )
        // Its store also lives in the vault directory and is written on background.
        val note =
            PlaceholderNote(
                store = PlaceholderNoteStore(vaultDirectory),
                background = background,
            )
        setContent {
            // Makes the same BriefAbsence available to composables through LocalBriefAbsence.
            CompositionLocalProvider(LocalBriefAbsence provides absence) {
                WalletApp(
                    controller,
                    portfolio,
                    identity,
                    swap,
                    send,
                    push,
                    notifications,
                    cancel,
                    nfts,
                    solanaPay,
                    web,
                    verify,
                    camera,
                    pendingRecovery,
                    donations,
                    profile,
                    toggle,
                    scanner,
                    note,
                    you,
                    acting,
                    inbox,
                    shell,
                )
            }
        }
        // Started only after the content is set, so state the controllers publish has a
        // composition to reach.
        controller.start()
        push.start()
        // Scheduled on every create.
        RotationPoll.schedule(this)
        // A recreated activity has a saved state, so its launching intent is not offered a second
        // time.
        if (savedInstanceState == null) offerLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent returns the latest link rather than the
        // launching one.
        setIntent(intent)
        offerLink(intent)
    }

    /** Offers an incoming intent as a Solana Pay link, a check handoff and a login link. */
    private fun offerLink(link: Intent?) {
        // Each offer ignores an intent it cannot parse, so one VIEW intent may reach any of them.
        // Notification taps are taken whatever the intent carries.
        offerSolanaPay(link)
        offerHandoff(link)
        offerLogin(link)
        takeNotificationTap()
    }

    /**
     * Acts on a tapped notification's target, if one is waiting:
     * [NotificationTarget.You] opens the You screen, a path goes to the web
     * surface once the origin accepts it as safe.
     */
    private fun takeNotificationTap() {
        // A null target means no tap is waiting.
        when (val target = NotificationTap.take()) {
            null -> Unit
            NotificationTarget.You -> shell.showYou()
            is NotificationTarget.Path ->
                web.origin.safePath(target.path)?.let { shell.pendingPath = it }
        }
    }

    /** Routes a path opened on [surface] through [AppRoutes.decide]. */
    fun route(surface: AppRoutes.Surface, path: String): PlatformView.Routing =
        apply(AppRoutes.decide(surface, AppRoutes.route(path, web.origin, ownUsername()), acting.memberOf))

    /** Opens a path from outside the web views, through [AppRoutes.forOutside]. */
    fun openPath(path: String) {
        // Outside opens have no surface of their own, so AppRoutes.forOutside makes the decision.
        val route = AppRoutes.route(path, web.origin, ownUsername())
        apply(AppRoutes.forOutside(route, acting.memberOf))
    }

    /**
     * First applies any change of acting identity, then the destination. Loading the page
     * therefore happens with the new acting address already set, which the You check below depends
     * on.
     */
    private fun apply(decision: AppRoutes.Decision): PlatformView.Routing {
        when (val acting = decision.acting) {
            // Self clears the acting address, AsGroup acts as that group, and null leaves the
            // current one untouched.
            AppRoutes.Acting.Self -> this.acting.set(null)
            is AppRoutes.Acting.AsGroup -> this.acting.set(acting.address)
            null -> {}
        }
        when (val where = decision.where) {
            AppRoutes.Where.Stay -> return PlatformView.Routing.STAY
            is AppRoutes.Where.Open -> {
                // The path is loaded into the target surface's view before the shell switches to
                // that surface.
                web.view(where.surface).load(where.path)
                // the You surface shows its web page when acting as oneself
                if (where.surface == AppRoutes.Surface.YOU && this.acting.acting == null) shell.youWeb = true
                shell.show(where.surface)
                return PlatformView.Routing.TAKEN
            }
            is AppRoutes.Where.Native -> {
                when (val route = where.route) {
                    AppRoutes.Route.You -> {
                        shell.showYou()
                        return PlatformView.Routing.TAKEN
                    }
                    AppRoutes.Route.Inbox -> {
                        shell.inbox = true
                        return PlatformView.Routing.TAKEN
                    }
                    is AppRoutes.Route.Check -> return check(route.handoff)
                    else -> return PlatformView.Routing.STAY
                }
            }
        }
    }

    /**
     * Continues a check handoff in the app. Without an unlocked account, and
     * for recovery, it is left to the browser. An enrolment for an account
     * that already has an identity becomes a renewal.
     */
    private fun check(handoff: VerifyHandoff): PlatformView.Routing {
        // Without an unlocked signer the handoff cannot be signed in the app, so it goes to the
        // browser.
        val signer = controller.signer ?: return PlatformView.Routing.BROWSER
        // Stays null unless identity state is Ready. A loading or failed lookup therefore looks
        // like having no identity.
        val identityAddress = (identity.state as? IdentityController.State.Ready)?.snapshot?.identityAddress
        // After a renewal, returns to the handoff's returnTo path through openPath's routing, or
        // does nothing when no path is given.
        val returnTo = { handoff.returnTo?.let { openPath(it) }; Unit }
        return when (handoff.purpose) {
            CheckPurpose.VERIFY -> {
                // VERIFY always becomes a renewal, even when identityAddress is null.
                verify.offerRenewal(signer, identityAddress, returnTo)
                PlatformView.Routing.TAKEN
            }
            CheckPurpose.ENROLL ->
                if (identityAddress == null) {
                    verify.offerEnrolment(signer)
                    PlatformView.Routing.TAKEN
                } else {
                    verify.offerRenewal(signer, identityAddress, returnTo)
                    PlatformView.Routing.TAKEN
                }
            CheckPurpose.RECOVER -> PlatformView.Routing.BROWSER
        }
    }

    /** The username of the loaded own profile, if any. */
    private fun ownUsername(): String? = (you.profile as? Load.Ready<OwnProfile?>)?.value?.username

    private fun offerHandoff(link: Intent?) {
        // Only VIEW intents carry links. A launcher start or a notification intent without VIEW
        // stops here.
        if (link?.action != Intent.ACTION_VIEW) return
        // A dataString that does not parse as a check handoff is ignored.
        CheckHandoff.parse(link.dataString)?.let(verify::offerHandoff)
    }

    private fun offerLogin(link: Intent?) {
        if (link?.action != Intent.ACTION_VIEW) return
        // A dataString that does not parse as a login link is ignored.
        LoginLink.parse(link.dataString)?.let(controller::offerLogin)
    }

    private fun offerSolanaPay(link: Intent?) {
        if (link?.action != Intent.ACTION_VIEW) return
        // A VIEW intent without data has nothing to offer.
        val data = link.dataString ?: return
        // the scheme is matched case-insensitively
        if (data.startsWith("solana:", ignoreCase = true)) {
            solanaPay.offer(data)
        }
    }

    override fun onStart() {
        super.onStart()
        // Returning after a brief absence keeps the app unlocked; returning
        // after a longer one locks it.
        mainHandler.removeCallbacks(holdCheck)
        // onStarted reports whether the absence already ran out while stopped, for example when
        // the posted check could not run in time. In that case the app locks before the controller
        // is told it has started.
        if (absence.onStarted()) lockForStop()
        controller.onStarted()
        // Taps that arrived while in the background are handled on return.
        takeNotificationTap()
    }

    override fun onResume() {
        super.onResume()
        controller.onResumed()
    }

    override fun onPause() {
        super.onPause()
        controller.onPaused()
    }

    override fun onStop() {
        super.onStop()
        // A brief absence is held over for the grace [BriefAbsence] gives and
        // checked again when it runs out; otherwise the app locks now.
        val grace = absence.onStopped(controller.showsSecret)
        if (grace != null) {
            // The grace is in milliseconds. holdCheck decides again when it fires.
            mainHandler.postDelayed(holdCheck, grace)
        } else {
            lockForStop()
        }
    }

    /** Locks the app and ends the session once the foreground is given up. */
    private fun lockForStop() {
        // Locks first, then tears down the session, so nothing reads state that is already cleared
        // while still unlocked.
        controller.onStopped()
        dropSession()
    }

    /**
     * Forgets everything the unlocked account showed and ends its web and
     * platform sessions.
     */
    private fun dropSession() {
        // Also reached from eraseAccount and the network switch, so the grace state and any
        // pending hold check are dropped on every path that ends the session.
        absence.forget()
        mainHandler.removeCallbacks(holdCheck)
        files.clearCaptures()
        portfolio.clear()
        identity.clear()
        swap.clear()
        send.forget()
        cancel.clear()
        nfts.clear()
        solanaPay.clear()
        // Views are closed before the session cookies for the session domain are taken back.
        web.all.forEach { it.close() }
        sessionHandoff.takeBack(SessionCookieScope.domain)
        // The page log goes with the rest of the account's memory.
        PageLog.recent.clear()
        verify.clear()
        scanner.cancel()
        donations.clear()
        profile.clear()
        you.clear()
        acting.clear()
        inbox.clear()
        // The platform session is cleared last, after every controller that reads it through the
        // gate or directly.
        platformSession.clear()
    }

    override fun onDestroy() {
        // dropSession does not run here. Locking on leaving the foreground is left to onStop.
        super.onDestroy()
        mainHandler.removeCallbacks(holdCheck)
        web.all.forEach { it.close() }
        controller.close()
        push.close()
        camera.close()
        scanner.close()
        // shutdown lets queued tasks finish but refuses new ones. A later cookie flush then falls
        // back to running inline.
        background.shutdown()
        vaultThread.shutdown()
    }

    /**
     * Hands a page the app's platform session for the unlocked signer, or null
     * while locked. On renewal a held session is checked with the backend and
     * dropped if refused; when none is usable a software signer mints a new
     * one. [done] is called on [main].
     */
    private fun appSessionForPage(renew: Boolean, done: (PlatformSession.Session?) -> Unit, main: Executor) {
        // The signer is read on the calling thread, so a lock that happens while the background
        // task runs does not change which account this call serves.
        val signer = controller.signer
        if (signer == null) {
            // While locked, done still arrives on main, with null.
            main.execute { done(null) }
            return
        }
        background.execute {
            // A held session is reused only if it belongs to this signer's address. A session for
            // another account counts as none.
            var current = platformSession.current?.takeIf { it.signer == signer.address }
            if (renew && current != null) {
                // alive is tri-state: true means accepted, false means refused, and null means the
                // backend could not be asked.
                val alive = platformSession.alive(current)
                val line = when (alive) {
                    true -> "renewal: the backend takes the app's session; the jar did not send it"
                    false -> "renewal: the backend refused the app's session (401); minting a new one"
                    null -> "renewal: the backend could not be asked about the app's session"
                }
                Log.w(PageLog.TAG, line)
                PageLog.record(null, line)
                // Only an explicit refusal drops the session. When the backend cannot be asked,
                // the held session is kept and handed on.
                if (alive == false) {
                    platformSession.drop(current)
                    current = null
                }
            }
            val session = current
                ?: if (!signer.hardware) {
                    runCatching { platformSession.forSigner(signer) }.getOrNull()
                } else {
                    null
                }
            // done always runs on main, whichever branch produced the session.
            main.execute { done(session) }
        }
    }

    /**
     * The page-signing material for the unlocked account, or null while
     * locked: the software key when the app holds one, otherwise the Ledger.
     */
    fun pageSigners(): PageProvider.Signers? {
        // A null signer means locked, and no signing material is handed out.
        val account = controller.signer ?: return null

        // A null signingKey with a signer present means the account signs through the Ledger.
        val key = controller.signingKey
        return if (key != null) {
            PageProvider.Signers.software(key, account)
        } else {
            PageProvider.Signers.ledger(account)
        }
    }

    /**
     * Session cookies written into the WebView's cookie store. Flushes run on
     * [io], or inline once it has been shut down.
     */
    private class WebViewCookies(
        private val io: Executor,
    ) : SessionHandoff.Cookies {
        /**
         * The accepted value is compared with true, so a missing or false result is reported to
         * done as false.
         */
        override fun set(url: String, cookie: String, done: (Boolean) -> Unit) {
            CookieManager.getInstance().setCookie(url, cookie) { accepted -> done(accepted == true) }
        }

        /**
         * The flush is queued on the io executor rather than run on the caller's thread.
         */
        override fun flush() {
            try {
                io.execute { CookieManager.getInstance().flush() }
            } catch (_: RejectedExecutionException) {
                // The executor is already shut down; flush synchronously.
                CookieManager.getInstance().flush()
            }
        }
    }

    companion object
}
