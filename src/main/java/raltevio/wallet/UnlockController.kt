/*
 * Drives the wallet's unlock and account-setup flow as a state machine over Screen values, kept in
 * Compose state so the UI follows each change. Public calls mostly post to the main executor
 * through onMain, and slow work such as key generation, vault access, sign-in and Ledger I/O runs
 * through inBackground, one job at a time, guarded by busy, before posting its result back to
 * main. Keys, seeds and Ledger handles collected along a walk wait in the pending fields until a
 * PIN stores them in the vault, or until releasePending closes them. Each lock bumps lockEpoch,
 * and background results that captured an older epoch, or that arrive while the app is stopped,
 * are closed and dropped instead of shown. Every screen change passes through routeLogin, so a
 * username offered from outside can redirect whatever flow is running.
 */
package raltevio.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor
import javax.crypto.Cipher
import raltevio.wallet.account.AccountApi
import raltevio.wallet.account.Usernames
import raltevio.wallet.doors.BrokenCardException
import raltevio.wallet.doors.CardLookup
import raltevio.wallet.doors.HardwareDoor
import raltevio.wallet.doors.NewWallet
import raltevio.wallet.doors.RaltevioLogin
import raltevio.wallet.ffi.CardException
import raltevio.wallet.ffi.EnvelopeException
import raltevio.wallet.ffi.KeyException
import raltevio.wallet.ffi.OpaqueException
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ledger.DiscoveryListener
import raltevio.wallet.ledger.FoundDevice
import raltevio.wallet.ledger.HardwareLink
import raltevio.wallet.ledger.LedgerConnection
import raltevio.wallet.ledger.LedgerDevices
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerPermissions
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.ledger.LedgerPrompt
import raltevio.wallet.ledger.LedgerSigner
import raltevio.wallet.ledger.SolanaApp
import raltevio.wallet.ledger.textResource
import raltevio.wallet.net.ApiException
import raltevio.wallet.portfolio.RpcBusyException
import raltevio.wallet.portfolio.RpcException
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.SoftwareSigner
import raltevio.wallet.vault.AccountKind
import raltevio.wallet.vault.AccountKindStore
import raltevio.wallet.vault.HardwareKeyRecord
import raltevio.wallet.vault.HardwareKeyStore
import raltevio.wallet.vault.PrivacyLockStore
import raltevio.wallet.vault.UnlockException
import raltevio.wallet.vault.Vault
import raltevio.wallet.vault.VaultFormatException
import raltevio.wallet.verify.NewAccount
import raltevio.wallet.verify.VerifyController

/**
 * Optional collaborators default to null or to no-op lambdas, and a null one turns its feature
 * off: methods that need it return early without changing anything. Because later defaults to
 * doing nothing, without it an interrupted walk is given up only when onStarted finds that its
 * deadline has passed.
 */
class UnlockController(
    private val vault: Vault,
    private val biometrics: Biometrics,
    private val background: Executor,
    private val main: Executor,
    private val raltevioLogin: RaltevioLogin = RaltevioLogin(),
    private val newWallet: () -> NewWallet = NewWallet.Companion::generate,
    private val seedPhrase: raltevio.wallet.doors.SeedPhraseDoor =
        raltevio.wallet.doors.SeedPhraseDoor(CardLookup(SolanaRpc(UrlHttpTransport()))),
    /** Where the record of a Ledger account is kept; null when there is none. */
    private val hardwareKeys: HardwareKeyStore? = null,
    /** What a Ledger can be asked to do; null when Ledger accounts are not offered. */
    private val hardware: HardwareSupport? = null,
    private val screenLock: ScreenLock? = null,
    private val privacyLock: PrivacyLockStore? = null,
    /** Answers whether a username is free; null when no accounts backend is configured. */
    private val accounts: AccountApi? = null,
    /** Remembers which kind of account is on this device. */
    private val accountKinds: AccountKindStore? = null,
    /** Hands a new account on to be proved and registered. */
    private val onCreateAccount: (NewAccount) -> Unit = {},
    /** Removes the on-device account, off the main thread. */
    private val eraseAccount: ((SigningKey?) -> Unit)? = null,
    private val checkHoldsAccount: () -> Boolean = { false },
    /** Monotonic milliseconds. */
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Runs a callback after the given delay in milliseconds. */
    private val later: (Long, () -> Unit) -> Unit = { _, _ -> },
) {
    // All mutation happens on [main]; background work posts its results back through [onMain].
    private var shown by mutableStateOf<Screen>(Screen.Starting)

    // Reads return the Compose-backed value. Writes are private and go through routeLogin, so
    // assigning an Unlocked screen while loginLink is set actually shows RemoveAccount.
    var screen: Screen
        get() = shown
        // Every screen change passes through the pending login link first.
        private set(value) {
            shown = routeLogin(value)
        }

    // True from the start of an inBackground job until its finally posts false on main. While it
    // is true, further inBackground calls are dropped and back() consumes the press without
    // moving. promptThen clears it while a biometric prompt is up.
    var busy by mutableStateOf(false)
        private set

    // Cleared when a new background job starts, on most navigation and on lock; describe and
    // ledgerNotice build its values from failures.
    var notice by mutableStateOf<Notice?>(null)
        private set

    /** What the Ledger asks the user to do while it is being connected. */
    var ledgerPrompt by mutableStateOf<LedgerPrompt?>(null)
        private set

    /** Whether Ledger accounts are offered. */
    val hardwareAvailable: Boolean get() = hardware != null

    /** The software signing key, present while the wallet is open. */
    val signingKey: SigningKey?
        get() = openKey
    // Owned here: it is closed whenever it is replaced, on lock, on close and after the account is
    // removed.
    private var openKey: SigningKey? = null

    /** The account that signs: the software key when there is one, otherwise the Ledger. */
    val signer: AccountSigner?
        get() = openKey?.let { SoftwareSigner(it) } ?: hardwareSigner
    // Set only once a Ledger record is bound, revealed or found by refresh, and cleared on lock,
    // so signer is null while locked unless a software key is open.
    private var hardwareSigner: LedgerSigner? = null

    /** Whether a seed phrase may be on screen. */
    val showsSecret: Boolean
        get() = screen.let {
            // Only the new-wallet word list and the seed-phrase entry screen answer true; every
            // other screen answers false.
            it is Screen.NewWalletPhrase || it is Screen.SeedPhraseDoor
        }

    /** Whether a name is free, asked of the accounts backend. Null when there is no backend to ask. */
    val usernameLookup: ((String) -> Boolean)?
        get() = accounts?.let { it::usernameAvailable }

    // Set the first time the Locked screen prompts by itself and reset only by lock, so the
    // automatic prompt is offered once per lock.
    private var biometricAutoPrompted = false
    // True while a name is being chosen for a key from an imported seed phrase; chooseUsername and
    // stepBack read it to skip the password step.
    private var creatingFromImport = false
    // The name the backend reported free. Later steps read it to tell creating an account apart
    // from opening a wallet.
    private var creatingUsername: String? = null
    // Set by onStarted and cleared by onStopped; refresh offers the privacy prompt only while it
    // is true.
    private var foreground = false
    // Bumped by endGrace and by each lock that starts a grace. A delayed release acts only if the
    // serial it captured is still current, so a later start or lock voids it.
    private var graceSerial = 0
    /** When a walk interrupted by the app being stopped is given up. */
    private var graceUntil: Long? = null
    /** Whether the Ledger screens are creating an account rather than adopting one. */
    private var hardwareCreates = false
    /** A Ledger account found while the privacy lock hides it. */
    private var hiddenRecord: HardwareKeyRecord? = null
    /** Bumped on every lock; background work started under an older value is discarded. */
    private var lockEpoch = 0
    /** A username offered from outside, routed to the Raltevio login door. */
    private var loginLink: String? = null
    /** Whether the pending key already belongs to an existing account. */
    private var pendingAccountExists = false
    // Fields marked @Volatile are also read inside background jobs while main writes them, for
    // example pendingConnection by the Ledger steps, pendingKey by finishWithPin and pendingSeed
    // by phraseWrittenDown.
    @Volatile
    private var pendingConnection: LedgerConnection? = null
    @Volatile
    private var pendingIdentity: String? = null
    @Volatile
    private var pendingKey: SigningKey? = null
    // A Ledger record paired with a signer for it, held from confirmHardwareAddress until
    // accountCreated stores it or the walk is released.
    private var pendingLedger: Pair<HardwareKeyRecord, LedgerSigner>? = null
    @Volatile
    private var pendingPassword: String? = null
    @Volatile
    private var pendingSeed: NewWallet? = null
    // Keeps unlockPrivacy from stacking a second screen-lock prompt. Each prompt callback clears
    // it.
    private var privacyPromptShowing = false
    /** The unlocked screen to return to when removing an account is declined. */
    private var removingFrom: Screen.Unlocked? = null
    // One of the conditions shouldAutoPrompt checks before offering biometrics.
    private var resumed = false
    private var scan: AutoCloseable? = null
    // Bumped by closeScan. Listener callbacks compare it with the value captured in startScan and
    // ignore themselves once it has moved.
    private var scanGeneration = 0
    // True between onStopped and onStarted. stale treats any result arriving meanwhile as
    // overtaken, and the grace timer releases the walk only while it is still true.
    private var stopped = false

    fun biometricsAvailable(): Boolean = biometrics.available()

    fun start() {
        // The first refresh chooses between Doors, Locked, PrivacyLocked and an open Ledger
        // account from what is stored.
        refresh()
    }

    /** The app came to the front: an expired grace gives up the walk, and a privacy lock is asked again. */
    fun onStarted() = onMain {
        foreground = true
        stopped = false
        // A pending grace is ended either way, which also voids the delayed release scheduled by
        // lock; only a deadline already passed gives the walk up. For example, stopped at t=0 with
        // 120000 ms of grace: started at t=90000 the walk is kept, started at t=130000 it is
        // released.
        graceUntil?.let { deadline ->
            endGrace()
            if (now() > deadline) releaseWalk()
        }
        if (screen is Screen.PrivacyLocked) unlockPrivacy()
    }

    /** The app left the front: everything is locked again, immediately. */
    fun onStopped() {
        foreground = false
        stopped = true
        resumed = false
        // Going to the background dismisses the prompt, so no result will come back for it.
        privacyPromptShowing = false
        // keepMadeAccount lets lock decide whether the walk in progress survives, instead of
        // releasing everything.
        lock(keepMadeAccount = true)
    }

    fun onResumed() = onMain {
        resumed = true
        // Resuming is one of the conditions for the automatic prompt, so it is tried here as well
        // as after each refresh.
        autoPromptBiometric()
    }

    fun onPaused() = onMain {
        resumed = false
    }

    /** Offers the biometric prompt once, as soon as the Locked screen is showing in a resumed activity. */
    private fun autoPromptBiometric() {
        if (!shouldAutoPrompt(screen, resumed, biometricAutoPrompted, busy)) return
        // Marked as spent before prompting, so a refresh that arrives meanwhile cannot offer it a
        // second time.
        biometricAutoPrompted = true
        unlockWithBiometric()
    }

    fun dismissNotice() { notice = null }

    fun chooseRaltevioLogin() {
        onMain {
            notice = null
            screen = Screen.RaltevioLoginDoor()
        }
    }

    /**
     * A username offered from outside. It takes the visitor to the Raltevio login door,
     * or, over an unlocked wallet, asks first whether that account is to be removed.
     */
    fun offerLogin(username: String) = onMain {
        // Stored before the screen is read, so that the assignments below pass through routeLogin
        // with the link in place.
        loginLink = username
        val current = screen
        if (current is Screen.Unlocked) {
            // Set again so that it passes through the link.
            screen = current
        } else when (current) {
            // These screens keep the link pending until the screen next becomes Doors or Unlocked,
            // for example after the vault opens or a PIN is chosen.
            Screen.Starting, is Screen.Locked, is Screen.PrivacyLocked,
            is Screen.RemoveAccount, is Screen.ChoosePin,
            is Screen.ReadyToVerify -> {}
            else -> {
                // Any other walk is abandoned with its scan and held keys. Setting Doors is then
                // turned into the login door by routeLogin.
                closeScan()
                releasePending()
                notice = null
                screen = Screen.Doors
            }
        }
    }

    // With no link the screen passes unchanged. An Unlocked screen is saved in removingFrom and
    // replaced by RemoveAccount, and the link is kept: keepAccount clears it, and after removal
    // the move to Doors becomes the login door for that username. Only reaching Doors consumes the
    // link.
    private fun routeLogin(next: Screen): Screen {
        val handle = loginLink ?: return next
        if (next is Screen.Unlocked) {
            removingFrom = next
            return Screen.RemoveAccount(kindOf(next), replacing = true)
        }
        if (next == Screen.Doors) {
            loginLink = null
            return Screen.RaltevioLoginDoor(handle)
        }
        return next
    }

    fun signIn(username: String, password: String) {
        // The epoch is captured before the network call, so a key returned after a lock is closed
        // by holdPending rather than held.
        val epoch = lockEpoch
        inBackground {
            // The username is trimmed, but the password is passed exactly as typed.
            val result = raltevioLogin.signIn(username.trim(), password)
            holdPending(result.key, Door.RALTEVIO_LOGIN, result.identityAddress, epoch)
        }
    }

    fun chooseLogIn() {
        onMain {
            notice = null
            screen = Screen.LoginDoors
        }
    }

    fun chooseCreateAccount() {
        onMain {
            // Creating an account starts from a clean slate: anything held from an earlier walk is
            // closed first.
            releasePending()
            notice = null
            screen = Screen.ChooseUsername()
        }
    }

    /** Checks a name with the backend and moves on to how the account is opened. */
    fun chooseUsername(name: String) {
        val trimmed = name.trim()
        // The shape check runs on the calling thread before any backend call; a malformed name
        // comes back with INVALID and the trimmed text.
        if (!Usernames.wellFormed(trimmed)) {
            onMain { screen = Screen.ChooseUsername(UsernameProblem.INVALID, trimmed) }
            return
        }
        // Without an accounts backend nothing happens.
        val api = accounts ?: return
        inBackground {
            val free = api.usernameAvailable(trimmed)
            onMain {
                // The answer is dropped if the user has left the username screen meanwhile.
                if (screen !is Screen.ChooseUsername) return@onMain
                // An imported key goes straight to verification under the chosen name.
                val importedKey = pendingKey?.takeIf { creatingFromImport }
                // For example, a free name with an imported key held goes to ReadyToVerify with
                // SEED and that key's address; any other free name goes to CreatePassword; a taken
                // name returns with TAKEN and the name kept.
                screen = when {
                    !free -> Screen.ChooseUsername(UsernameProblem.TAKEN, trimmed)
                    importedKey != null ->
                        Screen.ReadyToVerify(trimmed, CreateMethod.SEED, importedKey.publicKey())
                    else -> Screen.CreatePassword(trimmed)
                }
                // Only a free name is reserved; a taken one leaves any earlier reservation as it
                // was.
                if (free) creatingUsername = trimmed
            }
        }
    }

    fun chooseCreateMethod(method: CreateMethod) {
        onMain {
            // Ignored unless the password screen, which is where the three methods are offered, is
            // showing.
            if (screen !is Screen.CreatePassword) return@onMain
            notice = null
            when (method) {
                // The password screen is already showing.
                CreateMethod.PASSWORD -> {}
                // A new seed wallet is generated in the background, and its phrase screen follows.
                CreateMethod.SEED -> chooseNewWallet()
                CreateMethod.LEDGER -> {
                    hardware ?: return@onMain
                    // Marks the Ledger walk as creating, so confirmHardwareAddress holds the
                    // record for verification under creatingUsername instead of storing it.
                    hardwareCreates = true
                    screen = Screen.HardwareIntro
                }
            }
        }
    }

    /**
     * Takes the password for a new account and generates its key. The key is held,
     * not stored, until the account has been verified.
     */
    fun submitNewPassword(password: String, again: String) {
        // Read on the calling thread, and only while the password screen is up. The checks run in
        // order, so a 5-character password reports TOO_SHORT even if the two entries differ.
        val current = screen as? Screen.CreatePassword ?: return
        // String.length counts UTF-16 code units, and 8 is the minimum.
        if (password.length < 8) {
            onMain { screen = current.copy(problem = PasswordProblem.TOO_SHORT) }
            return
        }
        if (password != again) {
            onMain { screen = current.copy(problem = PasswordProblem.MISMATCH) }
            return
        }
        val epoch = lockEpoch
        inBackground {
            val key = SigningKey.generate()
            val address = key.publicKey()
            onMain {
                // A key generated after a lock is closed rather than held.
                if (stale(epoch)) {
                    key.close()
                    return@onMain
                }
                // Any key left from an earlier attempt is closed before it is replaced, so only
                // one pending key is owned at a time.
                pendingKey?.close()
                pendingKey = key
                pendingPassword = password
                screen = Screen.ReadyToVerify(current.username, CreateMethod.PASSWORD, address)
            }
        }
    }

    /** Creates an account for the key an imported seed phrase produced. */
    fun createAccountWithImportedKey() {
        onMain {
            // Offered only from the import result screen, and only while its key is still held.
            if (screen !is Screen.SeedPhraseResult || pendingKey == null) return@onMain
            creatingFromImport = true
            notice = null
            screen = Screen.ChooseUsername()
        }
    }

    /** Hands the account being created to [onCreateAccount], signed by whatever the chosen method produced. */
    fun startAccountCheck() {
        onMain {
            val current = screen as? Screen.ReadyToVerify ?: return@onMain
            // PASSWORD hands on the password and the key itself, SEED only a signer, and LEDGER
            // the signer built when the address was confirmed. A missing key or signer leaves
            // everything unchanged.
            val account = when (current.method) {
                CreateMethod.PASSWORD -> {
                    val key = pendingKey ?: return@onMain
                    NewAccount(
                        current.username,
                        SoftwareSigner(key),
                        NewAccount.Kind.PASSWORD,
                        pendingPassword,
                        key,
                    )
                }
                CreateMethod.SEED -> {
                    val key = pendingKey ?: return@onMain
                    NewAccount(
                        current.username,
                        SoftwareSigner(key),
                        NewAccount.Kind.SEED,
                    )
                }
                CreateMethod.LEDGER -> NewAccount(
                    current.username,
                    pendingLedger?.second ?: return@onMain,
                    NewAccount.Kind.LEDGER,
                )
            }
            notice = null
            // The verification flow reports back through accountCreated.
            onCreateAccount(account)
        }
    }

    /** The account was registered: a software key goes on to the PIN step, a Ledger record is stored. */
    fun accountCreated(created: VerifyController.Created) {
        onMain {
            val address = created.account.signer.address
            when (created.account.kind) {
                NewAccount.Kind.PASSWORD, NewAccount.Kind.SEED -> {
                    // A report for any key other than the held one is ignored, so an earlier
                    // verification cannot move a different key on to the PIN step.
                    if (pendingKey?.publicKey() != address) return@onMain
                    // From here on the account exists on the backend, so back() refuses to leave
                    // the PIN step and lock keeps the key.
                    pendingAccountExists = true
                    pendingPassword = null
                    creatingUsername = null
                    creatingFromImport = false
                    val door =
                        if (created.account.kind == NewAccount.Kind.PASSWORD) Door.NEW_ACCOUNT_PASSWORD
                        else Door.NEW_ACCOUNT_SEED
                    pendingIdentity = created.identity
                    screen = Screen.ChoosePin(door, address, created.identity)
                }
                NewAccount.Kind.LEDGER -> {
                    // The Ledger record is compared by address and is written to storage only now
                    // that the account is verified.
                    val record = pendingLedger?.first ?: return@onMain
                    if (record.address != address) return@onMain
                    pendingAccountExists = true
                    val epoch = lockEpoch
                    inBackground { bindHardware(record, epoch) }
                }
                // EXISTING accounts need nothing here.
                NewAccount.Kind.EXISTING -> {}
            }
        }
    }

    fun askRemoveAccount(replacing: Boolean) {
        onMain {
            val unlocked = screen as? Screen.Unlocked ?: return@onMain
            removingFrom = unlocked
            notice = null
            // The unlocked screen is remembered so that keepAccount can return to it unchanged.
            screen = Screen.RemoveAccount(kindOf(unlocked), replacing)
        }
    }

    /** What kind of account is on the device: a Ledger, or the kind that was stored, or unknown. */
    fun kindOf(unlocked: Screen.Unlocked): AccountKind = when {
        // The screen flag wins over the stored kind, so an unlocked Ledger account reads as LEDGER
        // even if the stored kind differs.
        unlocked.hardware -> AccountKind.LEDGER
        else -> accountKinds?.read() ?: AccountKind.UNKNOWN
    }

    fun keepAccount() {
        onMain {
            if (screen !is Screen.RemoveAccount) return@onMain
            // Declining also drops a pending login link, so the offered username is not asked
            // about again.
            loginLink = null
            val resume = removingFrom
            removingFrom = null
            // With no screen to return to, the resting screen is recomputed from storage.
            if (resume != null) {
                screen = resume
            } else {
                screen = Screen.Starting
                refresh()
            }
        }
    }

    fun confirmRemoveAccount() {
        if (screen !is Screen.RemoveAccount) return
        // Checked on the calling thread, and nothing happens without an erase action.
        val erase = eraseAccount ?: return
        onMain {
            // The open key is captured for erase before any state is cleared. Removal runs in the
            // background, and only after it finishes is everything held closed.
            val key = openKey
            removingFrom = null
            screen = Screen.Starting
            inBackground {
                erase(key)
                onMain {
                    openKey?.close()
                    openKey = null
                    hardwareSigner = null
                    hiddenRecord = null
                    releasePending()
                    // Doors passes through routeLogin, so a pending login link opens the login
                    // door at this point.
                    screen = Screen.Doors
                }
            }
        }
    }

    fun chooseSeedPhrase() {
        onMain {
            notice = null
            screen = Screen.SeedPhraseDoor
        }
    }

    fun importSeedPhrase(phrase: String) {
        val epoch = lockEpoch
        inBackground { importSeedPhrase(phrase, epoch) }
    }

    private fun importSeedPhrase(phrase: String, epoch: Int) {
        // The key and its address are derived off main. When no card is found, the identity is
        // null and isPrimaryAuthority is false.
        val result = seedPhrase.import_(phrase)
        val address = result.key.publicKey()
        onMain {
            if (stale(epoch)) {
                result.key.close()
                return@onMain
            }
            pendingKey?.close()
            pendingKey = result.key
            pendingIdentity = result.card?.identityAddress
            screen = Screen.SeedPhraseResult(
                address,
                result.card?.identityAddress,
                result.card?.isPrimaryAuthority == true,
                result.accountIndex,
            )
        }
    }

    fun seedResultConfirmed() {
        onMain {
            val result = screen as? Screen.SeedPhraseResult ?: return@onMain
            // The imported key stays in pendingKey until storeAndOpen takes it.
            screen = Screen.ChoosePin(Door.SEED_PHRASE, result.address, result.identityAddress)
        }
    }

    private fun chooseNewWallet() {
        val epoch = lockEpoch
        inBackground { chooseNewWallet(epoch) }
    }

    private fun chooseNewWallet(epoch: Int) {
        val wallet = newWallet()
        // If the phrase cannot be taken, the wallet is closed before the failure propagates, and
        // inBackground turns the failure into a notice.
        val words = try {
            checkNotNull(wallet.takePhrase()) { "a newly generated wallet has no phrase" }
        } catch (e: Throwable) {
            wallet.close()
            throw e
        }
        onMain {
            if (stale(epoch)) {
                wallet.close()
                return@onMain
            }
            // A wallet from an earlier attempt is closed before the new one replaces it.
            pendingSeed?.close()
            pendingSeed = wallet
            screen = Screen.NewWalletPhrase(words)
        }
    }

    fun phraseWrittenDown() {
        val epoch = lockEpoch
        inBackground { phraseWrittenDown(epoch) }
    }

    private fun phraseWrittenDown(epoch: Int) {
        // Fails into a notice if no seed is held, for example after the walk was released.
        val seed = checkNotNull(pendingSeed) { "no seed to derive from" }
        val key = seed.deriveKey()
        val address = key.publicKey()
        onMain {
            if (stale(epoch)) {
                key.close()
                return@onMain
            }
            // The seed is closed once the key is derived; from here on only the key is kept.
            pendingSeed?.close()
            pendingSeed = null
            pendingKey?.close()
            pendingKey = key
            val name = creatingUsername
            // Without a reserved name there is no account to create, and the flow returns to Doors
            // with the derived key still in pendingKey.
            screen = if (name != null) {
                Screen.ReadyToVerify(name, CreateMethod.SEED, address)
            } else {
                Screen.Doors
            }
        }
    }

    fun chooseHardware() {
        onMain {
            hardware ?: return@onMain
            notice = null
            // Clears the create flag, so a confirmed address is bound as this device's account.
            hardwareCreates = false
            screen = Screen.HardwareIntro
        }
    }

    /** Starts looking for Ledgers, asking for the needed permissions first. */
    fun searchHardware() {
        onMain {
            val support = hardware ?: return@onMain
            notice = null
            // Without permission, the request callback starts the scan on a grant, or shows
            // PERMISSION_MISSING on a refusal.
            if (support.permissions.granted()) {
                startScan(support)
            } else {
                support.permissions.request { granted ->
                    onMain {
                        if (granted) startScan(support) else notice = ledgerNotice(LedgerProblem.PERMISSION_MISSING, null)
                    }
                }
            }
        }
    }

    /** Opens the chosen Ledger and reads what its Solana app reports. */
    fun connectHardware(device: FoundDevice) {
        val support = hardware ?: return
        // Discovery is stopped before connecting, and its generation bump also silences any late
        // results.
        closeScan()
        inBackground {
            val connection = support.devices().connect(device)
            // Shows on screen what the Ledger is asking the user to do.
            connection.openSolanaApp { prompt -> onMain { ledgerPrompt = prompt } }
            // Clears the prompt once the app is open; inBackground's finally clears it again on
            // failure.
            onMain { ledgerPrompt = null }
            val configuration = SolanaApp(connection).configuration()
            // Kept for the later steps. acceptHardwarePermission, recheckBlindSigning and
            // confirmHardwareAddress fail as disconnected when it is null.
            pendingConnection = connection
            onMain {
                screen = Screen.HardwarePermission(
                    connection.device.name, configuration.blindSigningEnabled, configuration.version,
                )
            }
        }
    }

    /** Asks the Ledger again whether blind signing is enabled. */
    fun recheckBlindSigning() {
        inBackground {
            val connection = pendingConnection ?: throw notConnected()
            val configuration = SolanaApp(connection).configuration()
            onMain {
                (screen as? Screen.HardwarePermission)?.let {
                    screen = it.copy(blindSigningEnabled = configuration.blindSigningEnabled)
                }
            }
        }
    }

    /** Lists the accounts the Ledger offers. */
    fun acceptHardwarePermission() {
        val support = hardware ?: return
        inBackground {
            val connection = pendingConnection ?: throw notConnected()
            // The door's scan reads candidate addresses through the Solana app; the user picks one
            // on the next screen.
            val candidates = support.door.scan(SolanaApp(connection))
            onMain { screen = Screen.HardwarePaths(connection.device.name, candidates) }
        }
    }

    fun chooseHardwareCandidate(candidate: HardwareDoor.Candidate) {
        onMain {
            val paths = screen as? Screen.HardwarePaths ?: return@onMain
            notice = null
            // The whole candidate list travels with the confirm screen, so backToHardwarePaths can
            // rebuild the list without asking the Ledger again.
            screen = Screen.HardwareConfirm(paths.deviceName, candidate, paths.candidates)
        }
    }

    fun backToHardwarePaths() {
        onMain {
            val confirm = screen as? Screen.HardwareConfirm ?: return@onMain
            notice = null
            screen = Screen.HardwarePaths(confirm.deviceName, confirm.candidates)
        }
    }

    /**
     * Has the chosen address confirmed on the Ledger, then either goes on to create an
     * account for it or stores it as this device's account.
     */
    fun confirmHardwareAddress() {
        // The screen and the create state are read on the calling thread before the job starts. A
        // missing Ledger support, record store or confirm screen makes this do nothing.
        val support = hardware ?: return
        val storage = hardwareKeys ?: return
        val confirm = screen as? Screen.HardwareConfirm ?: return
        // A creating walk with no reserved name binds the record directly, the same as adopting
        // one.
        val creatingName = if (hardwareCreates) creatingUsername else null
        val epoch = lockEpoch
        inBackground {
            val connection = pendingConnection ?: throw notConnected()
            // The address is confirmed on the device before the emptiness check, and any failure
            // here becomes a notice through inBackground.
            support.door.confirm(SolanaApp(connection), confirm.candidate)
            // Only an empty device takes a Ledger account.
            if (vault.status() !is Vault.Status.Empty || storage.exists()) {
                throw UnlockException.AlreadySetUp()
            }
            val record = HardwareKeyRecord(
                address = confirm.candidate.address,
                path = confirm.candidate.path,
                deviceName = confirm.deviceName,
            )
            // When creating an account, nothing is written until it has been verified.
            if (creatingName != null) {
                onMain {
                    // The connection is dropped; the signer reaches the device again by its name.
                    pendingConnection = null
                    pendingLedger = record to signerFor(record, support)
                    screen = Screen.ReadyToVerify(creatingName, CreateMethod.LEDGER, record.address)
                }
            } else {
                bindHardware(record, epoch)
            }
        }
    }

    /** Stores the Ledger record as this device's account and opens it. */
    private fun bindHardware(record: HardwareKeyRecord, epoch: Int) {
        val support = hardware ?: return
        val storage = hardwareKeys ?: return
        // Checked again because this can also run from accountCreated, well after the first check.
        if (vault.status() !is Vault.Status.Empty) {
            throw UnlockException.AlreadySetUp()
        }
        // The record is written before the epoch is checked, so a lock in between still leaves the
        // account stored.
        storage.write(record)
        val privacyLock = privacyLockEnabled()
        onMain {
            pendingConnection = null
            pendingLedger = null
            pendingAccountExists = false
            creatingUsername = null
            hardwareCreates = false
            if (stale(epoch)) {
                // Locked meanwhile: the stored record is picked up by a fresh start.
                screen = Screen.Starting
                refresh()
                return@onMain
            }
            // Each time the signer needs the device, it opens a new HardwareLink to the stored
            // device name.
            hardwareSigner = signerFor(record, support)
            screen = Screen.Unlocked(record.address, biometricEnabled = false, hardware = true, privacyLock = privacyLock)
        }
    }

    /** Asks for the device's screen lock before showing a privacy-locked account. */
    fun unlockPrivacy() = onMain {
        if (screen !is Screen.PrivacyLocked) return@onMain
        if (privacyPromptShowing) return@onMain
        val lock = screenLock
        // A missing screen lock counts as UNAVAILABLE.
        val availability = lock?.availability()
            ?: ScreenLock.Availability.UNAVAILABLE
        if (lock != null && availability == ScreenLock.Availability.AVAILABLE) {
            notice = null
            privacyPromptShowing = true
            // Success reveals the account. Cancelling only clears the flag and leaves
            // PrivacyLocked showing. An error also shows a notice carrying the reason.
            lock.prompt(
                R.string.privacy_prompt_title, R.string.privacy_prompt_subtitle,
                { privacyPromptShowing = false; reveal() },
                { privacyPromptShowing = false },
                { reason -> privacyPromptShowing = false; notice = Notice(R.string.notice_privacy_lock_failed, reason.toString()) },
            )
            return@onMain
        }
        // No screen lock to ask with: the screen says so.
        screen = Screen.PrivacyLocked(availability)
    }

    /** Opens the account without a screen lock, unless one has become available meanwhile. */
    fun continueWithoutScreenLock() = onMain {
        if (screen !is Screen.PrivacyLocked) return@onMain
        val lock = screenLock
        val availability = lock?.availability() ?: ScreenLock.Availability.UNAVAILABLE
        // If a lock can now be used, the screen is updated to AVAILABLE and the prompt is offered
        // instead of revealing.
        if (availability == ScreenLock.Availability.AVAILABLE) {
            screen = Screen.PrivacyLocked(availability)
            unlockPrivacy()
            return@onMain
        }
        reveal()
    }

    /** Turns the privacy lock of a Ledger account on or off; turning it off asks for the screen lock. */
    fun setPrivacyLock(enabled: Boolean) = onMain {
        val current = screen as? Screen.Unlocked ?: return@onMain
        // Applies only to an unlocked Ledger account on a device with a privacy store.
        if (!current.hardware) return@onMain
        if (privacyLock == null) return@onMain

        val lock = screenLock
        // Turning the lock on never prompts. Turning it off prompts only when a screen lock is
        // available, and otherwise writes directly.
        if (!enabled && lock != null && lock.availability() == ScreenLock.Availability.AVAILABLE) {
            lock.prompt(
                R.string.privacy_off_prompt_title, R.string.privacy_prompt_subtitle,
                { writePrivacyLock(false) },
                {},
                { reason -> notice = Notice(R.string.notice_privacy_lock_failed, reason.toString()) },
            )
            return@onMain
        }
        writePrivacyLock(enabled)
    }

    // Written off main; the flag on screen follows only if an unlocked screen is still up.
    private fun writePrivacyLock(enabled: Boolean) = inBackground {
        checkNotNull(privacyLock).setEnabled(enabled)
        onMain {
            (screen as? Screen.Unlocked)?.let {
                screen = it.copy(privacyLock = enabled)
            }
        }
    }

    private fun reveal() {
        // The hidden record is consumed once, so a second call finds it null and does nothing.
        // With no Ledger support the signer stays null.
        if (screen !is Screen.PrivacyLocked) return
        val record = hiddenRecord ?: return
        hiddenRecord = null
        hardwareSigner = hardware?.let { signerFor(record, it) }
        screen = Screen.Unlocked(record.address, biometricEnabled = false, hardware = true, privacyLock = true)
    }

    // With no privacy store the lock counts as on, so a Ledger record found at rest is hidden
    // behind PrivacyLocked.
    private fun privacyLockEnabled(): Boolean = privacyLock?.enabled() ?: true

    /** Cancels whatever door is open, releasing everything held for it. */
    fun cancelDoor() {
        onMain {
            // Stopping the scan and releasing the walk come before the screen change, so
            // routeLogin sees a clean state when Doors is set.
            closeScan()
            releasePending()
            notice = null
            screen = Screen.Doors
        }
    }

    /** Steps back one screen. Returns false where there is nothing to step back from. */
    fun back(): Boolean {
        // While a job runs, the press is consumed without stepping back.
        if (busy) return true
        val current = screen
        when {
            // Resting screens return false so the caller can handle the press itself.
            current == Screen.Starting || current == Screen.Doors ||
                current is Screen.Locked || current is Screen.PrivacyLocked ||
                current is Screen.Unlocked -> return false
            current is Screen.ChoosePin -> {
                // The account already exists: leaving the PIN step would leave it unstored.
                if (pendingAccountExists || current.door in MADE_ACCOUNTS) return false
                // A PIN step for a key not yet tied to any account may be abandoned, and
                // everything held is released.
                cancelDoor()
            }
            current is Screen.HardwareConfirm -> backToHardwarePaths()
            current is Screen.RemoveAccount -> keepAccount()
            else -> onMain { stepBack(current) }
        }
        return true
    }

    // Maps each screen to the one before it in its walk. Only the steps that leave a walk release
    // what it holds; the others keep held keys.
    private fun stepBack(current: Screen) {
        notice = null
        // Read before any branch clears it, so NewWalletPhrase and HardwareIntro can return to the
        // password screen for the reserved name.
        val reserved = creatingUsername
        when {
            current == Screen.LoginDoors || current is Screen.ChooseUsername -> {
                closeScan()
                releasePending()
                screen = Screen.Doors
            }
            current is Screen.RaltevioLoginDoor || current == Screen.SeedPhraseDoor ->
                screen = Screen.LoginDoors
            // Leaving the import result closes its key, and the phrase is typed again.
            current is Screen.SeedPhraseResult -> {
                pendingKey?.close()
                pendingKey = null
                pendingIdentity = null
                screen = Screen.SeedPhraseDoor
            }
            current is Screen.CreatePassword -> {
                // The reservation is dropped and the name is passed back as rejected.
                creatingUsername = null
                screen = Screen.ChooseUsername(rejected = current.username)
            }
            current is Screen.ReadyToVerify -> {
                // An imported key is kept; only the name is asked again.
                if (current.method == CreateMethod.SEED && creatingFromImport) {
                    creatingUsername = null
                    screen = Screen.ChooseUsername(rejected = current.username)
                } else {
                    pendingKey?.close()
                    pendingKey = null
                    pendingPassword = null
                    pendingLedger = null
                    pendingConnection = null
                    hardwareCreates = false
                    screen = Screen.CreatePassword(current.username)
                }
            }
            current is Screen.NewWalletPhrase -> {
                pendingSeed?.close()
                pendingSeed = null
                // For example, a seed made while a name is reserved goes back to CreatePassword
                // for that name; a seed made without one goes back to Doors.
                screen = if (reserved != null) Screen.CreatePassword(reserved) else Screen.Doors
            }
            current == Screen.HardwareIntro -> {
                // A creating Ledger walk returns to the method choice; an adopting one returns to
                // the login doors and releases its state.
                if (hardwareCreates && reserved != null) {
                    hardwareCreates = false
                    screen = Screen.CreatePassword(reserved)
                } else {
                    closeScan()
                    releasePending()
                    screen = Screen.LoginDoors
                }
            }
            // Later Ledger screens return to the intro, dropping the scan and the connection but
            // keeping the rest of the walk.
            current is Screen.HardwareSearch ||
                current is Screen.HardwarePermission || current is Screen.HardwarePaths -> {
                closeScan()
                pendingConnection = null
                screen = Screen.HardwareIntro
            }
            else -> cancelDoor()
        }
    }

    fun finishWithPin(pin: String, alsoBiometric: Boolean) {
        val epoch = lockEpoch
        inBackground { finishWithPin(pin, alsoBiometric, epoch) }
    }

    private fun finishWithPin(pin: String, alsoBiometric: Boolean, epoch: Int) {
        // pendingKey and the screen are read from the background thread; the door decides which
        // account kind gets recorded.
        val key = checkNotNull(pendingKey) { "no key to store" }
        val door = (screen as? Screen.ChoosePin)?.door
        if (alsoBiometric) {
            // A cancelled enrolment still stores the key, under the PIN alone.
            promptThen(
                vault.newBiometricEnrolmentCipher(), R.string.biometric_enrol_title, R.string.biometric_enrol_subtitle,
                { inBackground { storeAndOpen(key, pin, null, door, epoch) } },
            ) { authorised -> inBackground { storeAndOpen(key, pin, authorised, door, epoch) } }
            // The prompt callbacks start the store, so this job ends here; promptThen has already
            // cleared busy.
            return
        }
        // Without biometrics, the key is stored under the PIN in this same job.
        storeAndOpen(key, pin, null, door, epoch)
    }

    fun unlockWithPin(pin: String) {
        val epoch = lockEpoch
        // The vault checks the PIN; a wrong PIN or a lockout becomes a notice through describe.
        inBackground { openVault(epoch) { vault.unlockWithPin(pin) } }
    }

    fun unlockWithBiometric() {
        val epoch = lockEpoch
        // The cipher is obtained off main before the prompt shows. Cancelling does nothing, and an
        // authorised cipher opens the vault in a new background job.
        inBackground {
            promptThen(
                vault.biometricUnlockCipher(), R.string.biometric_unlock_title, R.string.biometric_unlock_subtitle,
                {},
            ) { authorised -> inBackground { openVault(epoch) { vault.unlockWithBiometric(authorised) } } }
        }
    }

    fun enableBiometric(pin: String) {
        inBackground {
            promptThen(
                vault.newBiometricEnrolmentCipher(), R.string.biometric_enrol_title, R.string.biometric_enrol_subtitle,
                {},
            ) { authorised ->
                inBackground {
                    // The vault re-enrols with the PIN and the authorised cipher; the notice and
                    // the screen flag follow only if it succeeds.
                    vault.enableBiometric(pin, authorised)
                    onMain { notice = Notice(R.string.notice_biometric_on) }
                    refreshUnlocked(true)
                }
            }
        }
    }

    fun disableBiometric() {
        inBackground {
            // The screen flag is turned off only after the vault call returns.
            vault.disableBiometric()
            refreshUnlocked(false)
        }
    }

    /**
     * Closes the open account. With [keepMadeAccount], a walk that already made an account
     * keeps its pending key, and a walk still being typed survives for a grace period.
     */
    fun lock(keepMadeAccount: Boolean = false) {
        // Every background result carrying the previous epoch is now dropped by stale.
        lockEpoch++
        biometricAutoPrompted = false
        endGrace()
        openKey?.close()
        openKey = null
        hardwareSigner = null
        hiddenRecord = null
        closeScan()
        notice = null
        // A walk whose account already exists, or for which checkHoldsAccount says so, keeps its
        // held key or Ledger signer and its screen, so storing can still finish after the app
        // returns.
        if (keepMadeAccount && (pendingAccountExists || checkHoldsAccount()) && holdsPending()) return
        // A walk still being typed gets INTERRUPTION_GRACE_MS. The timer releases it only if no
        // later start or lock has ended the grace and the app is still stopped.
        if (keepMadeAccount && survivesInterruption(screen)) {
            val serial = ++graceSerial
            graceUntil = now() + INTERRUPTION_GRACE_MS
            later(INTERRUPTION_GRACE_MS) {
                onMain {
                    if (serial == graceSerial && stopped) releaseWalk()
                }
            }
            return
        }
        // Anything else, including every lock not asked to keep the walk, releases everything now.
        releaseWalk()
    }

    private fun releaseWalk() {
        endGrace()
        releasePending()
        // Locked and Doors already rest; any other screen becomes Starting so that refresh may
        // replace it.
        if (screen !is Screen.Locked && screen !is Screen.Doors) {
            screen = Screen.Starting
        }
        refresh()
    }

    private fun endGrace() {
        graceUntil = null
        // Bumping the serial voids any delayed release still scheduled.
        graceSerial++
    }

    private fun survivesInterruption(screen: Screen): Boolean {
        // These screens hold only typed input or a reserved name.
        if (screen is Screen.ChooseUsername || screen is Screen.CreatePassword ||
            screen is Screen.ReadyToVerify || screen is Screen.RaltevioLoginDoor
        ) {
            return true
        }
        // A Raltevio login key still waiting for its PIN survives. Other ChoosePin screens rely on
        // the made-account check in lock.
        return screen is Screen.ChoosePin && screen.door == Door.RALTEVIO_LOGIN && pendingKey != null
    }

    // Counts a software key or a Ledger signer awaiting verification; a pending seed does not
    // count.
    private fun holdsPending(): Boolean = pendingKey != null || pendingLedger != null

    fun close() {
        // Releases every key and the scan without touching the screen or bumping the epoch.
        openKey?.close()
        openKey = null
        hardwareSigner = null
        closeScan()
        releasePending()
    }

    /** Runs [body] on [background], one job at a time; a failure becomes a notice. */
    private fun inBackground(body: () -> Unit) {
        // A second request while one runs is dropped, not queued.
        if (busy) return
        busy = true
        notice = null
        background.execute {
            try {
                body()
            } catch (e: Throwable) {
                // The notice is posted to main, and refresh rereads storage so a resting screen
                // can settle if one applies.
                onMain { notice = describe(e) }
                refresh()
            } finally {
                // busy is cleared after the body finishes, including when the body only scheduled
                // a prompt.
                onMain {
                    busy = false
                    ledgerPrompt = null
                }
            }
        }
    }

    fun holdRecoveredKey(key: SigningKey, identityAddress: String) {
        // No epoch is passed, which marks the key as already belonging to an account and keeps it
        // even if a lock came in between.
        holdPending(key, Door.RECOVERY, identityAddress, null)
    }

    /** Holds a key until a PIN is chosen for it. A null [epoch] means the account already exists. */
    private fun holdPending(key: SigningKey, door: Door, identityAddress: String?, epoch: Int?) {
        val address = key.publicKey()
        onMain {
            if (epoch != null && stale(epoch)) {
                key.close()
                return@onMain
            }
            pendingKey?.close()
            pendingKey = key
            pendingIdentity = identityAddress
            // A null epoch sets pendingAccountExists, so back() and lock keep the key until a PIN
            // stores it.
            pendingAccountExists = epoch == null
            screen = Screen.ChoosePin(door, address, identityAddress)
        }
    }

    // Closes every held secret and resets all walk flags. loginLink, removingFrom and the open key
    // are left alone.
    private fun releasePending() {
        pendingAccountExists = false
        pendingKey?.close()
        pendingKey = null
        pendingSeed?.close()
        pendingSeed = null
        pendingIdentity = null
        pendingPassword = null
        pendingLedger = null
        creatingUsername = null
        creatingFromImport = false
        hardwareCreates = false
        pendingConnection = null
    }

    private fun startScan(support: HardwareSupport) {
        closeScan()
        // Captured after closeScan's bump, so this listener counts as current only until the next
        // closeScan.
        val generation = scanGeneration
        screen = Screen.HardwareSearch(emptyList(), true)
        // Results from an earlier scan are ignored.
        val listener = object : DiscoveryListener {
            override fun onDevices(devices: List<FoundDevice>) {
                onMain {
                    if (generation != scanGeneration) return@onMain
                    (screen as? Screen.HardwareSearch)?.let {
                        screen = it.copy(devices = devices)
                    }
                }
            }

            override fun onEnded(problem: LedgerProblem?) {
                onMain {
                    if (generation != scanGeneration) return@onMain
                    (screen as? Screen.HardwareSearch)?.let {
                        screen = it.copy(scanning = false)
                    }
                    if (problem != null) notice = ledgerNotice(problem, null)
                }
            }
        }
        // Starting discovery can fail at once; the search screen then stops scanning and shows the
        // error.
        scan = try {
            support.devices().discover(listener)
        } catch (e: Exception) {
            notice = describe(e)
            (screen as? Screen.HardwareSearch)?.let {
                screen = it.copy(scanning = false)
            }
            null
        }
    }

    private fun closeScan() {
        scanGeneration++
        scan?.close()
        scan = null
    }

    private fun notConnected(): LedgerException =
        LedgerException(LedgerProblem.DISCONNECTED, "the Ledger is no longer connected")

    // The signer holds only the address and path; the lambda is what it calls to reach the named
    // device.
    private fun signerFor(record: HardwareKeyRecord, support: HardwareSupport): LedgerSigner =
        LedgerSigner(record.address, record.path) {
            HardwareLink(support.devices(), record.deviceName).ready()
        }

    private fun storeAndOpen(key: SigningKey, pin: String, biometricCipher: Cipher?, door: Door?, epoch: Int) {
        // The vault write comes first, and a failure leaves the key pending and shows a notice.
        vault.store(key, pin, biometricCipher)
        // door is null if the PIN screen was already gone when the job read it, and then no kind
        // is recorded.
        if (door != null) {
            // Best effort: the account opens even if its kind cannot be recorded.
            runCatching { accountKinds?.write(kindOf(door)) }
        }
        val address = key.publicKey()
        val biometricEnabled = biometricCipher != null
        onMain {
            // Compared by identity, so only the key this call stored leaves pending and a newer
            // pending key is left alone.
            if (pendingKey === key) pendingKey = null
            pendingIdentity = null
            pendingAccountExists = false
            // The key is stored, but a lock came in: it is closed and the resting screen is
            // rebuilt from the vault.
            if (stale(epoch)) {
                key.close()
                screen = Screen.Starting
                refresh()
                return@onMain
            }
            openKey?.close()
            openKey = key
            screen = Screen.Unlocked(address, biometricEnabled)
        }
    }

    private fun openVault(epoch: Int, door: () -> SigningKey) {
        // The door produces the key, and a failure such as a wrong PIN or lockout ends the job
        // with a notice before any state changes.
        val key = door()
        val address = key.publicKey()
        val biometricEnabled = (vault.status() as? Vault.Status.Ready)?.biometricEnabled == true
        onMain {
            if (stale(epoch)) {
                key.close()
                return@onMain
            }
            openKey?.close()
            openKey = key
            screen = Screen.Unlocked(address, biometricEnabled)
        }
    }

    private fun promptThen(
        cipher: Cipher,
        title: Int,
        subtitle: Int,
        onCancelled: () -> Unit,
        onAuthorised: (Cipher) -> Unit,
    ) {
        onMain {
            // The prompt is the user's to answer, so nothing is busy while it shows.
            busy = false
            // Errors become a notice with the reason; success and cancellation go to the given
            // callbacks.
            biometrics.prompt(title, subtitle, R.string.biometric_negative, cipher, onAuthorised, onCancelled) { reason ->
                notice = Notice(R.string.notice_biometric_failed, reason.toString())
            }
        }
    }

    /** Reads what is stored and shows the matching resting screen. */
    private fun refresh() {
        // Posted straight to background rather than through inBackground, so it neither waits for
        // busy nor sets it.
        background.execute {
            // A Ledger record takes precedence over the vault.
            val record = try {
                hardwareKeys?.read()
            } catch (e: VaultFormatException) {
                onMain { notice = Notice(R.string.notice_unexpected, e.message) }
                return@execute
            }
            if (record != null) {
                val support = hardware
                val privacyLockEnabled = privacyLockEnabled()
                onMain {
                    // Only resting screens are replaced; a walk in progress keeps its screen but
                    // still gets the signer.
                    val atRest = screen is Screen.Starting || screen is Screen.Doors ||
                        screen is Screen.Locked || screen is Screen.PrivacyLocked
                    // With the privacy lock on, the record is hidden until the screen lock or
                    // continueWithoutScreenLock reveals it.
                    if (atRest && privacyLockEnabled) {
                        hardwareSigner = null
                        hiddenRecord = record
                        val availability = screenLock?.availability() ?: ScreenLock.Availability.UNAVAILABLE
                        screen = Screen.PrivacyLocked(availability)
                        if (foreground) unlockPrivacy()
                        return@onMain
                    }
                    hardwareSigner = support?.let { signerFor(record, it) }
                    if (atRest) {
                        screen = Screen.Unlocked(record.address, biometricEnabled = false, hardware = true, privacyLock = false)
                    }
                }
                return@execute
            }
            val fresh: Screen = when (val status = vault.status()) {
                Vault.Status.Empty -> Screen.Doors
                is Vault.Status.Ready -> {
                    // For example, 30000 ms of lockout left at wall-clock time T gives
                    // lockedUntilMillis T+30000, and no lockout gives 0.
                    val remaining = vault.lockoutRemainingMillis()
                    Screen.Locked(
                        biometricOffered = status.biometricEnabled,
                        lockedUntilMillis = if (remaining > 0L) System.currentTimeMillis() + remaining else 0L,
                    )
                }
            }
            onMain {
                // PrivacyLocked and walk screens are left alone, and the automatic prompt is then
                // tried against whatever is showing.
                if (screen is Screen.Starting || screen is Screen.Doors || screen is Screen.Locked) {
                    screen = fresh
                }
                autoPromptBiometric()
            }
        }
    }

    // Maps the door a key came through to the kind stored in accountKinds; RECOVERY counts as a
    // password account.
    private fun kindOf(door: Door): AccountKind = when (door) {
        Door.RALTEVIO_LOGIN, Door.NEW_ACCOUNT_PASSWORD, Door.RECOVERY -> AccountKind.PASSWORD
        Door.NEW_ACCOUNT_SEED, Door.SEED_PHRASE -> AccountKind.SEED
    }

    private fun refreshUnlocked(biometricEnabled: Boolean) {
        onMain {
            (screen as? Screen.Unlocked)?.let {
                screen = it.copy(biometricEnabled = biometricEnabled)
            }
        }
    }

    private fun onMain(body: () -> Unit) {
        // Always goes through main.execute, even when called from main.
        main.execute { body() }
    }

    /** Whether work started under [epoch] was overtaken by a lock or by the app stopping. */
    private fun stale(epoch: Int): Boolean = epoch != lockEpoch || stopped

    private fun ledgerNotice(problem: LedgerProblem, detail: String?): Notice {
        // Only these problems carry a detail worth showing.
        val shownDetail = if (problem == LedgerProblem.REFUSED || problem == LedgerProblem.WRONG_DEVICE) detail else null
        return Notice(problem.textResource(), shownDetail)
    }

    // More specific types come before their parents because when takes the first match. For
    // example, OpaqueException.LoginFailed gives the sign-in-failed text, and any other
    // OpaqueException gives sign-in-broken.
    private fun describe(e: Throwable): Notice = when (e) {
        is UnlockException.WrongPin -> Notice(R.string.notice_wrong_pin)
        is UnlockException.LockedOut -> Notice(R.string.notice_locked_out)
        is UnlockException.PinTooShort -> Notice(R.string.notice_pin_too_short)
        is UnlockException.BiometricInvalidated -> Notice(R.string.notice_biometric_invalidated)
        is UnlockException.BiometricNotEnabled -> Notice(R.string.notice_biometric_not_enabled)
        is OpaqueException.LoginFailed -> Notice(R.string.notice_sign_in_failed)
        is OpaqueException.EmptyPassword -> Notice(R.string.notice_password_empty)
        is OpaqueException -> Notice(R.string.notice_sign_in_broken)
        is ApiException.Unreachable -> Notice(R.string.notice_offline)
        is ApiException -> Notice(R.string.notice_backend_refused)
        is EnvelopeException -> Notice(R.string.notice_envelope_failed)
        is KeyException.PhraseAlreadyRevealed -> Notice(R.string.notice_phrase_already_shown)
        is KeyException.WrongWordCount -> Notice(R.string.notice_phrase_word_count, "${e.count} words.")
        is KeyException.UnknownWord -> Notice(R.string.notice_phrase_unknown_word, "word ${e.position}.")
        is KeyException.BadChecksum -> Notice(R.string.notice_phrase_checksum)
        is RpcBusyException -> Notice(R.string.notice_chain_busy)
        is RpcException -> Notice(R.string.notice_chain_unreachable)
        is CardException.KeyNotAnAuthority -> Notice(R.string.notice_card_disagrees)
        is CardException -> Notice(R.string.notice_card_unreadable, e.message)
        is BrokenCardException -> Notice(R.string.notice_card_unreadable, e.message)
        is LedgerException -> ledgerNotice(e.problem, e.message)
        else -> Notice(R.string.notice_unexpected, e.message ?: e.javaClass.simpleName)
    }

    companion object {
        /** How long a walk in progress survives the app being stopped. */
        const val INTERRUPTION_GRACE_MS = 120_000L

        /** Doors whose account already exists when the PIN is chosen. */
        private val MADE_ACCOUNTS = setOf(Door.NEW_ACCOUNT_PASSWORD, Door.NEW_ACCOUNT_SEED, Door.RECOVERY)

        /**
         * Kept free of instance state so it can be checked on its own. All four conditions must
         * hold: Locked with biometrics offered, resumed, not yet prompted since the last lock, and
         * no job running.
         */
        internal fun shouldAutoPrompt(screen: Screen, resumed: Boolean, alreadyPrompted: Boolean, busy: Boolean): Boolean =
            screen is Screen.Locked && screen.biometricOffered && resumed && !alreadyPrompted && !busy
    }

    // Each method decides what startAccountCheck hands on for verification.
    enum class CreateMethod {
        PASSWORD,
        SEED,
        LEDGER,
    }

    // RALTEVIO_LOGIN is not in MADE_ACCOUNTS; whether its account exists is decided by
    // pendingAccountExists.
    enum class Door {
        RALTEVIO_LOGIN,
        NEW_ACCOUNT_PASSWORD,
        NEW_ACCOUNT_SEED,
        SEED_PHRASE,
        RECOVERY,
    }

    // devices is called anew for each scan, connection and signer link.
    class HardwareSupport(
        val devices: () -> LedgerDevices,
        val permissions: LedgerPermissions,
        val door: HardwareDoor,
    )

    // A string resource id plus optional detail, such as a word count or an exception message.
    class Notice(val text: Int, val detail: String? = null)

    enum class PasswordProblem {
        TOO_SHORT,
        MISMATCH,
    }

    // Screens are compared by value, which routeLogin, back and refresh rely on, and updated
    // through copy.
    sealed interface Screen {
        data class ChoosePin(val door: Door, val address: String, val identityAddress: String? = null) : Screen

        data class ChooseUsername(val problem: UsernameProblem? = null, val rejected: String? = null) : Screen

        data class CreatePassword(val username: String, val problem: PasswordProblem? = null) : Screen

        data object Doors : Screen

        data class HardwareConfirm(
            val deviceName: String,
            val candidate: HardwareDoor.Candidate,
            val candidates: List<HardwareDoor.Candidate>,
        ) : Screen

        data object HardwareIntro : Screen

        data class HardwarePaths(val deviceName: String, val candidates: List<HardwareDoor.Candidate>) : Screen

        data class HardwarePermission(
            val deviceName: String,
            val blindSigningEnabled: Boolean,
            val appVersion: String,
        ) : Screen

        data class HardwareSearch(val devices: List<FoundDevice>, val scanning: Boolean) : Screen

        /**
         * lockedUntilMillis is wall-clock time, or 0 when no lockout applies.
         */
        data class Locked(val biometricOffered: Boolean, val lockedUntilMillis: Long) : Screen

        data object LoginDoors : Screen

        data class NewWalletPhrase(val words: List<String>) : Screen

        /**
         * Carries whether a screen lock can be asked, so the screen can say when it cannot.
         */
        data class PrivacyLocked(val availability: ScreenLock.Availability) : Screen

        data class ReadyToVerify(val username: String, val method: CreateMethod, val address: String) : Screen

        data class RemoveAccount(val kind: AccountKind, val replacing: Boolean) : Screen

        data object SeedPhraseDoor : Screen

        data class SeedPhraseResult(
            val address: String,
            val identityAddress: String?,
            val isPrimaryAuthority: Boolean,
            val accountIndex: Int,
        ) : Screen

        data object Starting : Screen

        /**
         * An empty username means none was offered from outside.
         */
        data class RaltevioLoginDoor(val username: String = "") : Screen

        /**
         * hardware marks a Ledger account, and privacyLock mirrors the stored setting for it;
         * software accounts leave both false.
         */
        data class Unlocked(
            val address: String,
            val biometricEnabled: Boolean,
            val hardware: Boolean = false,
            val privacyLock: Boolean = false,
        ) : Screen
    }
}
