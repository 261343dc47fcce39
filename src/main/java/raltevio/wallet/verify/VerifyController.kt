package raltevio.wallet.verify

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor
import raltevio.wallet.account.AccountApi
import raltevio.wallet.account.UsernameTaken
import raltevio.wallet.account.Usernames
import raltevio.wallet.ffi.AddressKind
import raltevio.wallet.ffi.OpaqueException
import raltevio.wallet.ffi.inspectAddress
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.PlatformSession
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.signer.TransactionSigner

private const val TAG = "RaltevioVerify"

/**
 * Drives the face check behind enrolment, renewal, recovery, cancel checks and handoffs: asks for
 * the camera, opens a session, streams frames to it, and turns the server's verdict into the next
 * [State].
 */
class VerifyController(
    internal val api: VerificationApi,
    private val donations: DonationApi,
    private val landing: PassLanding,
    private val enrolment: Enrolment,
    private val renewal: Renewal,
    private val recovery: Recovery,
    private val platformSession: PlatformSession,
    private val accounts: AccountApi,
    private val camera: CameraCapture,
    private val permission: CameraPermission,
    internal val background: Executor,
    internal val main: Executor,
    private val onPassed: () -> Unit,
    private val onRecovered: (Recovery.Opened) -> Unit,
    private val onCreated: (Created) -> Unit = {},
) : CameraCapture.Sink {

    var state: State by mutableStateOf(State.Idle)
        internal set

    /** The server's current capture phase, `null` until the first one arrives. */
    var phase: Phase? by mutableStateOf(null)
        private set

    /** Checks whether a username is still free. */
    val usernameLookup: (String) -> Boolean
        get() = accounts::usernameAvailable

    var prompt: ServerMessage.Prompt? by mutableStateOf(null)
        private set

    var flash: Rgb? by mutableStateOf(null)
        private set

    var hint: Hint by mutableStateOf(Hint.OK)
        private set

    /** Whether the last observation was framed well enough to start. */
    var framed: Boolean by mutableStateOf(false)
        private set

    /** Waiting for the auto-start before a session is opened. */
    var waitingToStart: Boolean by mutableStateOf(false)
        private set

    /** Prompts shown / completed this trip. */
    var promptsAsked: Int by mutableStateOf(0)
        private set
    var promptsAnswered: Int by mutableStateOf(0)
        private set

    /** A screen flash has been shown this trip. */
    var flashed: Boolean by mutableStateOf(false)
        private set

    /** The server announced an upcoming flash. */
    var flashSoon: Boolean by mutableStateOf(false)
        private set

    /** The last observation had a face in it. */
    var faceInView: Boolean by mutableStateOf(false)
        private set

    /** What the server last reported seeing, as held by [faceHold] and [handHold]. */
    var seenFace: Boolean? by mutableStateOf(null)
        private set
    var seenHand: Boolean? by mutableStateOf(null)
        private set

    /** The current prompt has been followed through. */
    var promptAccepted: Boolean by mutableStateOf(false)
        private set

    /** Bumped on every prompt, so the view can mark the change. */
    var promptSerial: Int by mutableStateOf(0)
        private set

    /** A session or its stream is still opening; cleared once the stream is open. */
    var connecting: Boolean by mutableStateOf(false)
        internal set

    /** A handoff that arrived while other work was in progress, held until it may start. */
    var waitingHandoff: CheckHandoff? by mutableStateOf(null)
        private set

    /** Whether the view may switch from the current carrier to the queued offer without losing work. */
    val maySwitchToWaitingHandoff: Boolean
        get() = !keepsAccountAcrossStop()

    /** Whether the camera permission is already granted. */
    val cameraWarmable: Boolean get() = permission.granted()

    /** Whether a view has bound the camera ahead of the check; the view clears it when it leaves. */
    var cameraWarmed: Boolean = false

    companion object {
        /** How long a just-completed prompt reads as followed through before it retires. */
        const val ACCEPTED_SHOW_MS = 700L

        const val MIN_PASSWORD = 8

        private const val NO_ACCOUNT_FOR_PERSON = "NO_ACCOUNT_FOR_PERSON"
        private const val SCAN_UNUSABLE = "SCAN_UNUSABLE"

        /** How long the last seen report counts before it is dropped. */
        const val SEEN_STALE_MS = 3000L

        private const val TOO_MANY_REQUESTS = 429

        /** Tries allowed per day. */
        const val TRIES_PER_DAY = 3

        /** Failure reasons that are shown without blame. */
        val NEUTRAL_REASONS: Set<String> = setOf("duplicate", "no_match", "signup_refused")

        // These identity objects tag handler callbacks, so each group can be removed without
        // touching the others.
        private val PROMPT_TOKEN = Any()
        private val SEEN_TOKEN = Any()
        private val SEEN_HOLD_TOKEN = Any()
        private val STARTUP_TOKEN = Any()
        private val COUNTDOWN_TOKEN = Any()

        /** Maps a failed check onto the state to show. */
        internal fun failureFor(e: Exception, attempts: Int): State {
            // Duplicates are always shown without blame. Plain failures are neutral only for the
            // reasons in [NEUTRAL_REASONS].
            if (e is CheckRefused) {
                return when (e.kind) {
                    CheckRefused.Kind.DUPLICATE -> State.Failed(attempts, neutral = true)
                    CheckRefused.Kind.FAILED -> State.Failed(attempts, neutral = e.reason in NEUTRAL_REASONS)
                    CheckRefused.Kind.UNUSABLE -> State.Unavailable(Problem.EXPIRED)
                    CheckRefused.Kind.RECOVERY_REQUIRED -> State.HeldElsewhere
                }
            }
            return when (e) {
                is NotTheTransaction -> State.Unavailable(Problem.NOT_THE_TRANSACTION)
                is PlatformSession.NotASignIn -> State.Unavailable(Problem.SIGN_IN)
                is ApiException.Unreachable -> State.Unavailable(Problem.OFFLINE)
                else -> State.Unavailable(Problem.SERVER)
            }
        }

        /** Whether this refusal ends the signup the capture belonged to. */
        internal fun endsSignup(e: Exception): Boolean {
            // Other kinds of exception never end the signup.
            if (e !is CheckRefused) return false
            return when (e.kind) {
                CheckRefused.Kind.DUPLICATE, CheckRefused.Kind.UNUSABLE -> true
                // "no_match" is neutral but leaves the signup open.
                CheckRefused.Kind.FAILED -> e.reason == "duplicate" || e.reason == "signup_refused"
                CheckRefused.Kind.RECOVERY_REQUIRED -> false
            }
        }

        /** Whether the server asked for a donation to be offered after this verdict. */
        internal fun offersDonation(verdict: Completion): Boolean =
            when (verdict) {
                is Completion.Enrolment -> verdict.donationPrompt
                is Completion.Processed -> verdict.donationPrompt
                is Completion.SignupCapture -> false
            }
    }

    private var purpose: Purpose = Purpose.ENROLL

    private var prover: TextSigner? = null

    private var signer: TransactionSigner? = null

    /** Enrolment only: the account being signed up. */
    private var account: NewAccount? = null

    private var enrolling: AccountSigner? = null

    private var created: Created? = null

    /** Whether enrolment stored the account's password envelope. */
    @Volatile private var envelopeStored: Boolean? = null

    /** Freshly signed-up account still waiting to finish naming itself; retry resumes here. */
    private var unnamedPass: State.Passed? = null

    private var identity: String? = null

    private var attempts = 0

    /** The prepared pass held while its fee is confirmed. */
    private var awaitingFee: PassLanding.Prepared? = null

    /** Recovery only: the enrolment token, held until a password is chosen. */
    private var recoveryToken: String? = null

    private var recoveryUsername: String? = null

    /** What to run once a renewal has passed. */
    private var afterPass: (() -> Unit)? = null

    /** What to run, with the enrolment token, once a cancel check passes. */
    private var cancelChecked: ((String) -> Unit)? = null

    /** The signup this enrolment capture continues, if any. */
    private var signupId: String? = null

    /** The handoff being brought, if this check is one. */
    private var handoff: CheckHandoff? = null

    /** The handoff purpose shown to the person; a claim for any other purpose is dropped. */
    private var consented: HandoffPurpose? = null

    /** The session a donation may be offered for. */
    @Volatile private var donationSession: String? = null

    /** The state to return to once the donation question is answered. */
    private var afterDonation: State? = null

    /** [done] was asked for; finish once the donation question is answered. */
    private var doneAfterDonation = false

    private var pendingDonation: DonationStatus? = null

    /** The current incarnation; every background step is checked against it before it speaks. */
    internal var generation = 0

    /** The running stream. */
    private var session: VerifySession? = null

    private var sessionKey: SessionKey? = null

    private val handler = Handler(Looper.getMainLooper())
    internal val tally = FrameTally()
    private val introSeen = mutableSetOf<Purpose>()
    private var lastObservation: Observation? = null
    private var opening = false
    private var readyAt: Long? = null
    private var framedSince: Long? = null
    /** The last gesture the server prompted, for the retry advice. */
    private var lastPrompt: Gesture? = null
    private var streamFailure: VerifySession.Ending.Result? = null
    private var waitingCamera: CameraDescription? = null

    fun offerSignup(account: NewAccount) {
        offer(Purpose.ENROLL, account.signer as TextSigner, account.signer, null)
        this.account = account
    }

    fun offerEnrolment(signer: AccountSigner) {
        offer(Purpose.ENROLL, null, null, null)
        enrolling = signer
        state = State.ChooseUsername()
    }

    fun chooseUsername(name: String) {
        // A second submit while a check is still running is ignored.
        val wanted = state as? State.ChooseUsername ?: return
        if (wanted.checking) return
        val account = enrolling ?: return
        val handle = name.trim()
        if (!Usernames.wellFormed(handle)) {
            state = State.ChooseUsername(invalid = true)
            return
        }
        state = State.ChooseUsername(checking = true)
        val expected = generation
        background.execute {
            val outcome = runCatching { accounts.usernameAvailable(handle) }
            main.execute {
                if (expected != generation || state !is State.ChooseUsername) return@execute
                when (outcome.getOrNull()) {
                    true -> offerSignup(NewAccount(handle, account, NewAccount.Kind.EXISTING))
                    false -> state = State.ChooseUsername(taken = handle)
                    // Any exception from the lookup is shown as offline.
                    null -> state = State.ChooseUsername(offline = true)
                }
            }
        }
    }

    fun offerRenewal(signer: AccountSigner, identity: String?, afterPass: (() -> Unit)? = null) {
        offer(Purpose.VERIFY, signer as TextSigner, signer, identity)
        this.afterPass = afterPass
    }

    fun claimUsername(name: String) {
        val pending = state as? State.ClaimUsername ?: return
        if (pending.working) return
        val account = account ?: return
        val passed = unnamedPass ?: return
        val handle = name.trim()
        if (!Usernames.wellFormed(handle)) {
            state = pending.copy(taken = null, failed = false, invalid = true)
            return
        }
        state = pending.copy(taken = null, failed = false, working = true, invalid = false)
        val expected = generation
        background.execute {
            val result = claimed(account, handle, passed)
            main.execute {
                if (expected == generation && state is State.ClaimUsername) state = result
            }
        }
    }

    fun skipUsername() {
        val pending = state as? State.ClaimUsername ?: return
        // A required name cannot be skipped, and nothing can be skipped while a claim is under
        // way.
        if (pending.required || pending.working) return
        val passed = unnamedPass ?: return
        unnamedPass = null
        state =
            passed.copy(account = AccountResult(username = null, passwordOpens = envelopeStored))
    }

    fun startRecovery() {
        stopSession()
        state = State.RecoverWhich(byAddress = false, invalid = false)
    }

    fun recoverByAddress(byAddress: Boolean) {
        state = State.RecoverWhich(byAddress, invalid = false)
    }

    fun recoverUsername(username: String) {
        val handle = username.trim()
        if (handle.isEmpty()) return
        offer(Purpose.RECOVER, null, null, null)
        recoveryUsername = handle
    }

    /** Recovers by an address typed in; only an off-curve address names an account. */
    fun recoverCard(address: String) {
        // An address that cannot be parsed is treated as invalid rather than thrown.
        val info = runCatching { inspectAddress(address) }.getOrNull()
        if (info != null && info.kind == AddressKind.OFF_CURVE) {
            offerRecovery(info.address)
            return
        }
        state = State.RecoverWhich(byAddress = true, invalid = true)
    }

    fun offerRecovery(identity: String) {
        offer(Purpose.RECOVER, null, null, identity)
    }

    fun offerCancelCheck(identity: String, onPassed: (String) -> Unit) {
        offer(Purpose.CANCEL_ROTATION, null, null, identity)
        cancelChecked = onPassed
    }

    /**
     * Starts a handoff now, or holds it as [waitingHandoff] while the current flow must not be
     * replaced.
     */
    fun offerHandoff(handoff: CheckHandoff) {
        // A refused handoff replaces any earlier waiting one; only the latest is held.
        if (!HandoffGate.mayReplace(state, holdsWork())) {
            waitingHandoff = handoff
            return
        }
        waitingHandoff = null
        startHandoff(handoff)
    }

    /** The person chose to let the waiting handoff replace the current flow. */
    fun switchToWaitingHandoff() {
        val waiting = waitingHandoff ?: return
        // This repeats the [maySwitchToWaitingHandoff] check, in case the flow moved into a
        // binding or checking state in the meantime.
        if (keepsAccountAcrossStop()) return
        waitingHandoff = null
        // The waiting handoff has already been taken, so [cancel] must not start it a second time.
        cancel(startWaiting = false)
        startHandoff(waiting)
    }

    /** The person chose to decline the waiting offer. */
    fun dismissWaitingHandoff() {
        waitingHandoff = null
    }

    /** Whether this controller holds work that starting a handoff would throw away. */
    private fun holdsWork(): Boolean =
        account != null ||
            created != null ||
            enrolling != null ||
            unnamedPass != null ||
            recoveryToken != null ||
            awaitingFee != null ||
            cancelChecked != null ||
            afterPass != null

    /** Whether stopping now would lose an account being created or a recovery being bound. */
    fun keepsAccountAcrossStop(): Boolean {
        val current = state
        // A new account is at risk from the check's verdict until it lands, and after the pass
        // while [created] is still unclaimed. A recovery is at risk only while its password is
        // binding.
        return (account != null && (created != null || current is State.Checking || current is State.Binding)) ||
            (purpose == Purpose.RECOVER && current is State.Binding)
    }

    private fun startHandoff(handoff: CheckHandoff) {
        // [offer] resets everything first, including [handoff], so the handoff is recorded after
        // it.
        offer(Purpose.ENROLL, null, null, null)
        this.handoff = handoff
        state = State.HandoffLoading
        // Asks which purpose the handoff is for before showing it to the person.
        background.execute {
            val fetched = runCatching { api.handoffPurpose(handoff) }
            main.execute {
                // A reply for a handoff that has been replaced, or one arriving after the loading
                // screen has been left, is ignored.
                if (this.handoff != handoff) return@execute
                if (state != State.HandoffLoading) return@execute
                fetched.fold(
                    onSuccess = {
                        consented = it
                        state = State.HandoffIntro(it)
                    },
                    onFailure = {
                        Log.w(TAG, "handoff purpose failed: ${Startup.describe(it)}")
                        state =
                            if (it is ApiException.Unreachable)
                                State.Unavailable(Problem.OFFLINE, "open:${Startup.describe(it)}")
                            else State.HandoffDone(passed = false)
                    },
                )
            }
        }
    }

    private fun offer(
        purpose: Purpose,
        prover: TextSigner?,
        signer: TransactionSigner?,
        identity: String?,
    ) {
        // The old stream is stopped first, so its callbacks become stale before the fields change
        // under it.
        stopSession()
        this.purpose = purpose
        this.prover = prover
        this.signer = signer
        account = null
        enrolling = null
        created = null
        envelopeStored = null
        unnamedPass = null
        this.identity = identity
        attempts = 0
        awaitingFee = null
        recoveryToken = null
        recoveryUsername = null
        afterPass = null
        cancelChecked = null
        signupId = null
        handoff = null
        consented = null
        donationSession = null
        afterDonation = null
        pendingDonation = null
        doneAfterDonation = false
        // A purpose whose intro has already been accepted goes straight to the camera.
        if (purpose in introSeen) begin() else state = State.Intro(purpose)
    }

    /** Asks for the camera and, once granted, resets the capture and waits for the face. */
    fun begin() {
        Log.i(TAG, "begin: $purpose, asking for the camera")
        permission.request { granted ->
            if (!granted) {
                Log.i(TAG, "begin: camera permission refused")
                state = State.NoCamera
                return@request
            }
            // Recorded only after the camera say-so: declining it leaves the intro to be met again.
            Log.i(TAG, "begin: camera permission granted; waiting for the face")
            // The intro is marked seen only after the camera permission is granted, so a refusal
            // shows the intro again next time.
            introSeen += purpose
            generation++
            phase = null
            prompt = null
            lastPrompt = null
            streamFailure = null
            promptsAsked = 0
            promptsAnswered = 0
            flash = null
            hint = Hint.OK
            lastObservation = null
            framed = false
            faceInView = false
            forgetSeen()
            promptAccepted = false
            flashed = false
            flashSoon = false
            connecting = true
            opening = false
            // The session is opened only once the auto-start fires.
            waitingToStart = true
            // A camera that is already ready starts the auto-start clock now.
            readyAt = if (waitingCamera == null) null else SystemClock.uptimeMillis()
            framedSince = null
            camera.newSession()
            state = State.Capturing
            arm(Startup.Step.CAMERA)
            scheduleAutoStart()
        }
    }

    fun retry() = begin()

    /** Another capture of this person. */
    fun nextCapture() = begin()

    fun cancel() = cancel(startWaiting = true)

    private fun cancel(startWaiting: Boolean) {
        stopSession()
        prover = null
        signer = null
        account = null
        enrolling = null
        created = null
        envelopeStored = null
        unnamedPass = null
        identity = null
        awaitingFee = null
        recoveryToken = null
        afterPass = null
        cancelChecked = null
        signupId = null
        handoff = null
        consented = null
        donationSession = null
        afterDonation = null
        state = State.Idle
        // A waiting handoff may run once this flow has ended.
        val waiting = waitingHandoff
        waitingHandoff = null
        // [cancel] starts a queued handoff, which is how one held by [offerHandoff] runs after
        // [done] or a plain cancel.
        if (startWaiting && waiting != null) startHandoff(waiting)
    }

    /** Leaves the finished flow, asking the pending donation question first if there is one. */
    fun done() {
        // A pending donation is asked about before leaving. [finishDonation] puts this Passed
        // state back, so that [finishDone] still sees a pass and runs the callbacks.
        val passed = state as? State.Passed
        val donation = pendingDonation
        if (passed != null && donation != null && donationSession != null) {
            pendingDonation = null
            afterDonation = passed
            doneAfterDonation = true
            state = State.Donate(donation, working = false, problem = null)
            return
        }
        finishDone()
    }

    private fun finishDone() {
        // These are read before [cancel] clears [afterPass] and [created]. They are taken only
        // from a passed flow, so leaving a failed check never fires them.
        val pending = if (state is State.Passed) afterPass else null
        val made = if (state is State.Passed) created else null
        cancel()
        onPassed()
        // The callbacks run only after the controller has been reset.
        if (pending != null) pending()
        if (made != null) onCreated(made)
    }

    /** Drops the waiting handoff and, unless work must be kept, resets the flow. */
    fun clear() {
        waitingHandoff = null
        // A flow that would lose a new account or a recovery being bound is left running.
        if (keepsAccountAcrossStop()) return

        cancel(startWaiting = false)
    }

    /** Sends the pass that was held for the fee confirmation. */
    fun confirmFee() {
        val prepared = awaitingFee ?: return
        val wallet = signer ?: return
        val prover = prover
        val account = account
        awaitingFee = null
        val expected = generation
        state = State.Binding
        Thread(
                {
                    val next =
                        try {
                            val sent = landing.send(prepared, wallet)
                            val passed =
                                State.Passed(
                                    outcome = outcomeFor(purpose),
                                    identity = sent.identity,
                                    landed = landing.awaitLanded(sent.signature),
                                )
                            offerDonation(expected, finishAccount(expected, passed, account), passed.landed, prover)
                        } catch (e: Exception) {
                            failure(e)
                        }
                    main.execute { if (expected == generation) state = next }
                },
                "verify-fee",
            )
            .start()
    }

    /** Submits the donation under the consent version that was shown. */
    fun donate(attributes: DonationAttributes?) {
        val offered = state as? State.Donate ?: return
        if (offered.working) return
        val token = donationSession ?: return
        val key = prover ?: return
        val expected = generation
        state = offered.copy(working = true, problem = null)
        background.execute {
            val problem: Pair<DonationProblem, DonationStatus?>? =
                try {
                    signedIn(key) { donations.donate(token, offered.status.consentVersion, attributes, it) }
                    null
                } catch (e: DonationRefused) {
                    when (e.kind) {
                        // An outdated consent version fetches the current status, so the form can
                        // be shown again under the newer version. If that fetch fails, the old
                        // status is kept.
                        DonationRefused.Kind.OUTDATED ->
                            DonationProblem.OUTDATED to
                                runCatching { signedIn(key) { donations.status(it) } }.getOrNull()
                        DonationRefused.Kind.NOT_YOURS -> DonationProblem.NOT_YOURS to null
                        DonationRefused.Kind.TOO_LATE -> DonationProblem.TOO_LATE to null
                        DonationRefused.Kind.UNAVAILABLE -> DonationProblem.RETRY to null
                    }
                } catch (_: Exception) {
                    DonationProblem.RETRY to null
                }
            main.execute {
                if (expected != generation) return@execute
                val current = state as? State.Donate ?: return@execute
                if (problem == null) {
                    finishDonation()
                    return@execute
                }
                val (kind, fresh) = problem
                state = State.Donate(fresh ?: current.status, working = false, problem = kind)
            }
        }
    }

    fun notNow() {
        val offered = state as? State.Donate ?: return
        if (offered.working) return
        val token = donationSession
        val key = prover
        val expected = generation
        state = offered.copy(working = true, problem = null)
        background.execute {
            // Without a session or key there is no one to tell, and the flow still finishes.
            if (token != null && key != null) {
                // Declining is best effort. A failed call is ignored and the flow finishes either
                // way.
                runCatching { signedIn(key) { donations.notNow(token, it) } }
            }
            main.execute {
                if (expected == generation) finishDonation()
            }
        }
    }

    fun skipDonation() = if (state is State.Donate) finishDonation() else Unit

    private fun finishDonation() {
        donationSession = null
        val resume = afterDonation
        // With nothing to resume to, the flow ends at Idle.
        state = resume ?: State.Idle
        afterDonation = null
        if (doneAfterDonation) {
            doneAfterDonation = false
            finishDone()
        }
    }

    /** Opens the recovered account with the chosen password and hands it to the wallet. */
    fun submitPassword(password: String, again: String) {
        if (state !is State.ChoosePassword) return
        // The length is checked first, so a short password reports TOO_SHORT even when the two
        // entries also differ. Length counts UTF-16 chars.
        if (password.length < MIN_PASSWORD) {
            state = State.ChoosePassword(PasswordProblem.TOO_SHORT)
            return
        }
        if (password != again) {
            state = State.ChoosePassword(PasswordProblem.MISMATCH)
            return
        }
        val token = recoveryToken ?: return
        val identity = identity ?: return
        val expected = generation
        state = State.Binding
        Thread(
                {
                    val next: State
                    try {
                        val opened = recovery.open(token, identity, password)
                        main.execute {
                            // The opened key is closed if the check ended while recovery was
                            // opening it. Otherwise it would be left open with no owner.
                            if (expected != generation) {
                                opened.key.close()
                                return@execute
                            }
                            recoveryToken = null
                            state = State.Idle
                            onRecovered(opened)
                        }
                        // On success the main-thread block above has already handled the result,
                        // so the failure path below is skipped.
                        return@Thread
                    } catch (e: Exception) {
                        next = failure(e)
                    }
                    main.execute { if (expected == generation) state = next }
                },
                "verify-recover",
            )
            .start()
    }

    override fun onCameraReady(description: CameraDescription) {
        main.execute {
            waitingCamera = description
            // The ready time is recorded even outside [State.Capturing], so a check started later
            // can start its clock from it.
            readyAt = SystemClock.uptimeMillis()
            if (state == State.Capturing) {
                tryAutoStart()
                scheduleAutoStart()
            }
        }
    }

    /** Starts at the latest six seconds after the camera became ready. */
    private fun scheduleAutoStart() {
        // With no ready time the camera is not up yet, and [onCameraReady] schedules this later.
        // The time base is uptime, the same clock [Handler.postAtTime] uses.
        val start = readyAt ?: return
        val expected = generation
        handler.removeCallbacksAndMessages(COUNTDOWN_TOKEN)
        handler.postAtTime(
            {
                if (expected == generation) tryAutoStart()
            },
            COUNTDOWN_TOKEN,
            start + 6000L,
        )
    }

    private fun tryAutoStart() {
        if (state != State.Capturing || !waitingToStart) return
        val description = waitingCamera ?: return
        if (!AutoStart.due(readyAt, framedSince, SystemClock.uptimeMillis())) return
        waitingToStart = false
        // This also clears any pending 600 ms rechecks and the six-second deadline, since they
        // share the token.
        handler.removeCallbacksAndMessages(COUNTDOWN_TOKEN)
        open(description)
    }

    override fun onCameraFailed(reason: String) {
        main.execute {
            // Once the stream is open, a camera failure no longer ends the check from here.
            if (state == State.Capturing && connecting) stall(Problem.CAMERA, reason)
        }
    }

    // Frames go straight to the session from the capture thread.
    override fun onFrame(frame: CapturedFrame) {
        // This runs on the capture thread. Frames that arrive before a session exists, or after it
        // ends, are dropped.
        val session = session ?: return
        session.offer(frame)
        tally.add(frame.tCaptureNs)
    }

    override fun onObservation(observation: Observation) {
        main.execute {
            if (state != State.Capturing) return@execute
            lastObservation = observation
            rehint()
            framed = Guidance.framed(observation)
            faceInView = observation.face != null
            val now = SystemClock.uptimeMillis()
            // This keeps the time the face first became framed, as long as it stays framed. For
            // example, framed at 1000 and still framed at 1400 keeps 1000. An unframed observation
            // resets it to null.
            val since = framedSince.takeIf { framed } ?: if (framed) now else null
            framedSince = since
            tryAutoStart()
            // Looks again shortly, so the start does not wait for the next observation.
            if (framed && waitingToStart) {
                val expected = generation
                handler.postAtTime(
                    {
                        if (expected == generation) tryAutoStart()
                    },
                    COUNTDOWN_TOKEN,
                    now + 600L,
                )
            }
        }
    }

    private fun open(description: CameraDescription) {
        // A camera description is used once.
        waitingCamera = null
        // Opening twice would start two sessions and count two attempts.
        if (state != State.Capturing || opening || session != null) {
            Log.i(TAG, "camera ready, not opening (state ${state.javaClass.simpleName}, opening $opening)")
            return
        }
        Log.i(TAG, "camera ready: ${description.width}x${description.height}; opening a $purpose session")
        opening = true
        arm(Startup.Step.OPEN)
        val expected = generation
        // These are pinned on the main thread before the open thread starts, for the same reason
        // as in [settle].
        val purpose = purpose
        val prover = prover
        val identity = identity
        val recoveryLeaf = recoveryUsername
        // A signup id is sent only with an enrolment. It was carried over from an earlier
        // [State.OneMore] capture.
        val consent = signupId?.takeIf { purpose == Purpose.ENROLL }
        val offered = handoff
        // A handoff's session is claimed rather than opened.
        if (offered != null) {
            claim(expected, offered, description)
            return
        }
        Thread(
                {
                    val key =
                        try {
                            SessionKey.generate()
                        } catch (e: Exception) {
                            Log.w(TAG, "session key: ${e.javaClass.simpleName}")
                            main.execute { if (expected == generation) stall(Problem.SERVER, "session_key") }
                            return@Thread
                        }
                    try {
                        val opened =
                            withSession(purpose, prover) { token ->
                                api.openSession(
                                    purpose = purpose,
                                    clientKey = key.publicKeyBase64Url,
                                    identityAddress =
                                        if (purpose == Purpose.RECOVER || purpose == Purpose.CANCEL_ROTATION)
                                            identity
                                        else null,
                                    session = token,
                                    username = if (purpose == Purpose.RECOVER && identity == null) recoveryLeaf else null,
                                    signupId = consent,
                                )
                            }
                        main.execute {
                            if (expected != generation || state != State.Capturing) {
                                Log.i(TAG, "session opened for a check that has ended; dropped")
                                // The session key is closed on every path that does not hand it to
                                // a [VerifySession], so none is left open.
                                key.close()
                                return@execute
                            }
                            Log.i(TAG, "session opened; connecting the stream")
                            // Only a session that actually opened counts as a try. Refusals and
                            // failures before this point do not add to [attempts].
                            attempts++
                            if (purpose == Purpose.ENROLL) signupId = opened.signupId ?: signupId
                            sessionKey = key
                            arm(Startup.Step.STREAM)
                            session =
                                VerifySession(
                                        opened,
                                        key,
                                        description,
                                        Build.MODEL,
                                        listener(expected, opened),
                                    )
                                    .also { it.start() }
                        }
                    } catch (e: Exception) {
                        key.close()
                        Log.w(TAG, "session open failed: ${Startup.describe(e)}")
                        main.execute {
                            if (expected != generation) return@execute
                            disarm()
                            opening = false
                            state =
                                when {
                                    // HTTP 429. An enrolment may try again later; for the other
                                    // purposes the daily tries are used up.
                                    e is ApiException.Rejected && e.status == TOO_MANY_REQUESTS -> {
                                        if (purpose == Purpose.ENROLL) State.TryLater else State.OutOfTries
                                    }
                                    e is ApiException.Rejected &&
                                        e.errorCode == NO_ACCOUNT_FOR_PERSON ->
                                        State.Unavailable(Problem.NO_ACCOUNT)
                                    // A refused capture ends the signup it belonged to.
                                    e is ApiException.Rejected &&
                                        e.errorCode == SCAN_UNUSABLE &&
                                        consent != null -> {
                                        // The signup is cleared, so the next capture does not try
                                        // to continue it.
                                        signupId = null
                                        State.Unavailable(Problem.SIGNUP_ENDED)
                                    }
                                    else -> failure(e).let { failed ->
                                        if (failed is State.Unavailable) failed.copy(reason = "open:${Startup.describe(e)}") else failed
                                    }
                                }
                        }
                    }
                },
                "verify-open",
            )
            .start()
    }

    /** Arms the startup deadline for [step], replacing the previous one. */
    private fun arm(step: Startup.Step) {
        // Only one startup step is timed at a time. Each [arm] replaces the deadline of the step
        // before.
        handler.removeCallbacksAndMessages(STARTUP_TOKEN)
        val expected = generation
        handler.postAtTime(
            {
                // The deadline ends the check only while it is still connecting. Once the stream
                // opens, the check runs on without a time limit from here.
                if (expected == generation && state == State.Capturing && connecting) {
                    Log.w(TAG, "timed out: ${step.reason} after ${step.millis} ms")
                    stall(step.problem, step.reason)
                }
            },
            STARTUP_TOKEN,
            SystemClock.uptimeMillis() + step.millis,
        )
    }

    internal fun disarm() = handler.removeCallbacksAndMessages(STARTUP_TOKEN)

    /** Gives up on the check with [problem], keeping [reason] for diagnosis. */
    private fun stall(problem: Problem, reason: String) {
        Log.w(TAG, "unavailable: $problem ($reason)")
        stopSession()
        state = State.Unavailable(problem, reason)
    }

    /** Claims a handoff's session with a fresh session key. */
    private fun claim(expected: Int, offered: CheckHandoff, description: CameraDescription) {
        Thread(
                {
                    val key =
                        try {
                            SessionKey.generate()
                        } catch (e: Exception) {
                            Log.w(TAG, "session key: ${e.javaClass.simpleName}")
                            main.execute {
                                if (expected == generation) stall(Problem.SERVER, "session_key")
                            }
                            return@Thread
                        }
                    try {
                        val claimed = api.claimHandoff(offered, key.publicKeyBase64Url)
                        val opened = claimed.session
                        main.execute {
                            if (expected != generation || state != State.Capturing) {
                                Log.i(TAG, "handoff claimed for a check that has ended; dropped")
                                key.close()
                                return@execute
                            }
                            // A claim is accepted only for the purpose shown in
                            // [State.HandoffIntro]. Without a recorded consent nothing is
                            // accepted.
                            if (consented == null || claimed.purpose != consented) {
                                // The claim must be for the purpose the person agreed to.
                                Log.w(TAG, "handoff claimed for another purpose than the one agreed; dropped")
                                key.close()
                                disarm()
                                opening = false
                                stopSession()
                                state = State.HandoffDone(passed = false)
                                return@execute
                            }
                            Log.i(TAG, "handoff claimed; connecting the stream")
                            sessionKey = key
                            arm(Startup.Step.STREAM)
                            session =
                                VerifySession(
                                        opened,
                                        key,
                                        description,
                                        Build.MODEL,
                                        handoffListener(expected, offered),
                                    )
                                    .also { it.start() }
                        }
                    } catch (e: Exception) {
                        key.close()
                        Log.w(TAG, "handoff claim failed: ${Startup.describe(e)}")
                        main.execute {
                            if (expected != generation) return@execute
                            disarm()
                            opening = false
                            // Only an unreachable server is shown as offline; any refusal ends the handoff.
                            state =
                                if (e is ApiException.Unreachable)
                                    State.Unavailable(Problem.OFFLINE, "open:${Startup.describe(e)}")
                                else State.HandoffDone(passed = false)
                        }
                    }
                },
                "verify-claim",
            )
            .start()
    }

    private fun handoffListener(expected: Int, offered: CheckHandoff) =
        VerifyControllerHandoffListener(this, expected, offered)

    private fun <T> withSession(purpose: Purpose, key: TextSigner?, call: (String?) -> T): T {
        // Enrolment, recovery and cancel checks are opened without a bearer.
        if (purpose != Purpose.VERIFY) return call(null)
        // Only a renewal is signed in. A missing install key throws here, and the open's catch
        // turns that into a server failure.
        checkNotNull(key) { "a signed-in check needs this install's key" }
        return signedIn(key, call)
    }

    private fun <T> signedIn(key: TextSigner, call: (String) -> T): T = platformSession.signedIn(key, call)

    private fun finishAccount(expected: Int, passed: State.Passed, owner: NewAccount?): State {
        // Only a signup made in this flow has an account to name. Without one, or without an
        // identity on the pass, the pass is returned unchanged.
        val pending = owner ?: return passed
        val wallet = passed.identity ?: return passed
        // [created] is what [finishDone] hands to [onCreated]. It is set on the main thread
        // because this runs on a background thread.
        main.execute { if (expected == generation) created = Created(pending, wallet) }
        return claimed(pending, pending.username, passed)
    }

    private fun claimed(account: NewAccount, handle: String, passed: State.Passed): State {
        // A password account cannot skip naming. [skipUsername] refuses while required is true.
        val password = account.kind == NewAccount.Kind.PASSWORD
        return try {
            signedIn(account.signer) { accounts.claimUsername(handle, it) }
            main.execute { unnamedPass = null }
            passed.copy(account = AccountResult(handle, envelopeStored))
        } catch (_: UsernameTaken) {
            // The pass is parked in [unnamedPass] so that [claimUsername] can retry the name
            // against it.
            main.execute { unnamedPass = passed }
            State.ClaimUsername(taken = handle, failed = false, working = false, required = password)
        } catch (e: Exception) {
            // The pass is kept so the name can be claimed again.
            Log.w(TAG, "username claim failed: ${Startup.describe(e)}")
            main.execute { unnamedPass = passed }
            State.ClaimUsername(taken = null, failed = true, working = false, required = password)
        }
    }

    private fun offerDonation(expected: Int, passed: State, landed: Boolean, key: TextSigner?): State {
        // A donation is offered only when the verdict asked for one, the pass landed and an
        // install key can sign the status call. Otherwise the session is forgotten.
        val token = donationSession ?: return passed
        if (!landed || key == null) {
            donationSession = null
            return passed
        }
        val status = runCatching { signedIn(key) { donations.status(it) } }.getOrNull()
        if (status == null || !status.available) {
            donationSession = null
            return passed
        }
        main.execute {
            // The status is published only if the same donation session is still current when the
            // main thread runs this.
            if (expected == generation && donationSession == token) pendingDonation = status
        }
        return passed
    }

    private fun listener(expected: Int, opened: OpenedSession) =
        object : VerifySession.Listener {
            override fun onOpen() {
                main.execute {
                    if (expected != generation) return@execute
                    Log.i(TAG, "stream open; capturing")
                    tally.start()
                    disarm()
                    connecting = false
                }
            }

            override fun onMessage(message: ServerMessage) {
                main.execute { if (expected == generation) this@VerifyController.apply(message) }
            }

            override fun onEnded(ending: VerifySession.Ending) {
                main.execute {
                    if (expected != generation || ending is VerifySession.Ending.Stopped) return@execute
                    Log.i(TAG, "stream ended: ${ending::class.java.simpleName}")
                    // This is read before [finishSession] runs. It is true when the stream ended
                    // before [onOpen] cleared [connecting], meaning the session never got going.
                    val opening = connecting
                    // A passing result leaves no stream failure, so the retry advice and the
                    // neutral check below see null.
                    streamFailure = (ending as? VerifySession.Ending.Result)?.takeIf { !it.pass }
                    finishSession()
                    // A protocol mismatch means this wallet is outdated, not offline.
                    (ending as? VerifySession.Ending.Lost)?.let { lost ->
                        if (opening) {
                            val problem =
                                if (lost.cause is ProtocolException) Problem.OUTDATED else Problem.OFFLINE
                            state = State.Unavailable(problem, "stream:${Startup.describe(lost.cause)}")
                            return@execute
                        }
                        if (lost.cause is ProtocolException) {
                            state = State.Unavailable(Problem.OUTDATED)
                            return@execute
                        }
                    }
                    val failure = streamFailure
                    state =
                        // Neutral endings wait for the settled verdict.
                        if (failure == null || failure.reason in NEUTRAL_REASONS) State.Checking
                        else
                            State.Failed(
                                attempts,
                                neutral = false,
                                advice =
                                    FailureAdvice.of(failure.reason, failure.reason, failure.hint, lastPrompt),
                                settling = true,
                            )
                    settle(expected, opened)
                }
            }
        }

    /** Maps one server message onto state. Runs on the main thread. */
    internal fun apply(message: ServerMessage) {
        when (message) {
            is ServerMessage.PhaseChange -> {
                phase = message.phase
                // A new phase retires the previous one's prompt and acceptance.
                prompt = null
                promptAccepted = false
                forgetSeen()
                // A change of phase or a result takes down any flash still on screen.
                if (flash != null) show(null)
                camera.phase(message.phase)
            }
            is ServerMessage.Prompt -> {
                prompt = message
                lastPrompt = message.gesture
                promptsAsked++
                promptAccepted = false
                promptSerial++
                val token = PROMPT_TOKEN
                // A new prompt replaces the previous prompt's retire timer.
                handler.removeCallbacksAndMessages(token)
                handler.postAtTime(
                    { if (prompt === message) prompt = null },
                    token,
                    SystemClock.uptimeMillis() + message.windowMs,
                )
            }
            is ServerMessage.Flash -> {
                camera.flashing()
                flashed = true
                show(message.rgb)
            }
            is ServerMessage.Seen -> {
                val now = SystemClock.uptimeMillis()
                faceHold.report(message.face, now)
                handHold.report(message.hand, now)
                showSeen()
                val token = SEEN_TOKEN
                handler.removeCallbacksAndMessages(token)
                // Seen reports that stop arriving go stale.
                handler.postAtTime({ forgetSeen() }, token, now + SEEN_STALE_MS)
            }
            is ServerMessage.Accepted -> {
                // Credit attaches only to the prompt whose gesture was accepted.
                val current = prompt
                // A late or repeated acceptance cannot count twice, and it cannot credit a prompt
                // the server has already moved past.
                if (current != null && current.gesture == message.gesture && !promptAccepted) {
                    val prompt = current
                    promptAccepted = true
                    promptsAnswered++
                    // The accepted prompt stays up briefly before it retires.
                    val token = PROMPT_TOKEN
                    // The prompt's own window timer is replaced, so an accepted prompt retires
                    // after [ACCEPTED_SHOW_MS] instead.
                    handler.removeCallbacksAndMessages(token)
                    handler.postAtTime(
                        {
                            if (this.prompt === prompt) {
                                this.prompt = null
                                promptAccepted = false
                            }
                        },
                        token,
                        SystemClock.uptimeMillis() + ACCEPTED_SHOW_MS,
                    )
                }
            }
            ServerMessage.FlashSoon -> {
                flashSoon = true
            }
            is ServerMessage.Result -> {
                forgetSeen()
                if (flash != null) show(null)
            }
        }
    }

    /** The two signals the server reports, each held for a moment after it was last seen. */
    private val faceHold = SeenHold()

    private val handHold = SeenHold()

    private fun forgetSeen() {
        handler.removeCallbacksAndMessages(SEEN_TOKEN)
        faceHold.forget()
        handHold.forget()
        showSeen()
    }

    /** Publishes the signals still within their hold window and sets the first to lapse to retract. */
    private fun showSeen() {
        val now = SystemClock.uptimeMillis()
        seenFace = faceHold.shown(now)
        seenHand = handHold.shown(now)
        handler.removeCallbacksAndMessages(SEEN_HOLD_TOKEN)
        // One timer is kept, for the earliest signal to lapse. Each [showSeen] it triggers sets up
        // the next.
        listOfNotNull(faceHold.releasesAt(now), handHold.releasesAt(now)).minOrNull()?.let { at ->
            handler.postAtTime({ showSeen() }, SEEN_HOLD_TOKEN, at)
        }
        rehint()
    }

    private fun rehint() {
        // Hints are worked out only while capturing and once an observation has arrived.
        if (state != State.Capturing) return
        val observed = lastObservation ?: return
        hint = Guidance.hint(observed, phase, prompt != null, flash != null, seenHand == true)
    }

    private fun show(rgb: Rgb?) {
        flash = rgb
        // Recorded against the next display frame's time.
        Choreographer.getInstance().postFrameCallback { t ->
            camera.timeline.record(camera.fromFrameTime(t), rgb)
        }
    }

    /** Settles the ended stream on a background thread with this check's inputs pinned. */
    private fun settle(expected: Int, opened: OpenedSession) {
        // These inputs are copied before the thread starts. An [offer] or [cancel] while settling
        // is under way then cannot mix the next flow's signer or account into this verdict.
        val purpose = purpose
        val prover = prover
        val wallet = signer
        val identity = identity
        val account = account
        val gesture = lastPrompt
        val heard = streamFailure
        Thread(
                {
                    val settled =
                        try {
                            val result =
                                withSession(purpose, prover) { Settling.complete(api, opened, it) }
                            // This is written from the settling thread, which is why
                            // [donationSession] is volatile, and under the lock [stopSession]
                            // bumps the generation with, so a flow that has moved on keeps its
                            // own. A verdict that offers no donation leaves any earlier value as
                            // it was.
                            if (offersDonation(result)) synchronized(this) {
                                if (expected == generation) donationSession = opened.sessionId
                            }
                            spend(expected, purpose, result, opened, prover, wallet, identity, account)
                                .let { next ->
                                    if (next is State.Passed)
                                        offerDonation(expected, finishAccount(expected, next, account), next.landed, prover)
                                    else next
                                }
                        } catch (e: Exception) {
                            Log.w(TAG, "settle failed: ${Startup.describe(e)}")
                            // A refusal that ends the signup clears [signupId], so the next
                            // capture starts a new signup.
                            if (endsSignup(e)) main.execute { if (expected == generation) signupId = null }
                            advised(failure(e), e, heard, gesture)
                        }
                    Log.i(TAG, "settled: ${settled::class.java.simpleName}")
                    // Idle means [spend] has already reset the controller and handed the cancel
                    // check on. Writing Idle here would only repeat that.
                    if (settled != State.Idle) main.execute { if (expected == generation) state = settled }
                },
                "verify-settle",
            )
            .start()
    }

    /** Spends a completed trip on the purpose that started it. */
    @Throws(OpaqueException::class, ApiException.Rejected::class, JsonException::class, CheckRefused::class)
    private fun spend(
        expected: Int,
        purpose: Purpose,
        verdict: Completion,
        opened: OpenedSession,
        prover: TextSigner?,
        signer: TransactionSigner?,
        identity: String?,
        account: NewAccount?,
    ): State {
        val binding = {
            main.execute { if (expected == generation) state = State.Binding }
        }
        // The signup needs another capture.
        if (purpose == Purpose.ENROLL && verdict is Completion.SignupCapture) {
            main.execute {
                if (expected == generation) {
                    // A capture that counts towards the signup does not use up a try.
                    signupId = verdict.signupId
                    // For example, attempts of 0 stays at 0 instead of going negative.
                    attempts = (attempts - 1).coerceAtLeast(0)
                }
            }
            return State.OneMore(verdict.captures, verdict.capturesNeeded)
        }
        if (purpose == Purpose.RECOVER && verdict is Completion.Enrolment) {
            val matched = verdict.identityAddress
            // Recovery by username starts with no identity, so any matched address is taken.
            // Recovery by address must get back the same address it asked about.
            if (matched == null || (identity != null && matched != identity)) {
                return State.Unavailable(Problem.SERVER)
            }
            main.execute {
                if (expected == generation) {
                    recoveryToken = verdict.enrolmentToken
                    this.identity = matched
                }
            }
            return State.ChoosePassword(problem = null)
        }
        if (purpose == Purpose.CANCEL_ROTATION && verdict is Completion.Enrolment) {
            val matched = verdict.identityAddress
            // A cancel check always names its identity. The server may leave the matched address
            // out, but if it sends one, that address must agree.
            if (identity == null || (matched != null && matched != identity)) {
                return State.Unavailable(Problem.SERVER)
            }
            main.execute {
                if (expected == generation) {
                    // This is read before [cancel] clears [cancelChecked]. The callback then runs
                    // against a controller that is already reset.
                    val confirm = cancelChecked
                    cancel()
                    confirm?.invoke(verdict.enrolmentToken)
                }
            }
            // Idle tells [settle] that the state has already been handled on the main thread.
            return State.Idle
        }
        if (purpose == Purpose.ENROLL && verdict is Completion.Enrolment && account != null) {
            binding()
            val prepared = enrolment.prepare(verdict.enrolmentToken, account)
            val cookie = prepared.sessionCookie
            if (cookie != null) {
                platformSession.adopt(cookie, prepared.wallet, account.signer.address)
            }
            envelopeStored = prepared.envelopeStored
            return land(expected, prepared.pass, account.signer, Outcome.ENROLLED)
        }
        if (purpose == Purpose.VERIFY && verdict is Completion.Processed && prover != null && signer != null) {
            binding()
            val renewed = withSession(purpose, prover) {
                // For VERIFY, [withSession] always passes the bearer from [signedIn], so the
                // non-null check holds.
                renewal.prepare(opened.sessionId, checkNotNull(it), signer.address)
            }
            val (prepared, cookie) = renewed
            platformSession.update(cookie)
            return land(expected, prepared, signer, Outcome.RENEWED)
        }
        // Any other verdict does not fit the purpose this check was started for.
        return State.Unavailable(Problem.SERVER)
    }

    /** Sends the pass right away when it is free, or holds it for fee confirmation. */
    private fun land(
        expected: Int,
        prepared: PassLanding.Prepared,
        signer: TransactionSigner,
        outcome: Outcome,
    ): State {
        // Any positive fee holds the pass in [awaitingFee] until [confirmFee]. A zero fee sends it
        // straight away.
        if (prepared.feeBonn > 0) {
            main.execute { if (expected == generation) awaitingFee = prepared }
            return State.ConfirmFee(prepared.feeBonn)
        }
        val sent = landing.send(prepared, signer)
        // The landing is awaited before the pass is shown.
        return State.Passed(outcome, sent.identity, landing.awaitLanded(sent.signature))
    }

    private fun outcomeFor(purpose: Purpose): Outcome =
        when (purpose) {
            Purpose.VERIFY -> Outcome.RENEWED
            else -> Outcome.ENROLLED
        }

    /** Maps a failure onto the state to show. */
    private fun failure(e: Exception): State = failureFor(e, attempts)

    /** Adds advice to a failure the server refused, unless it is neutral. */
    private fun advised(
        state: State,
        e: Exception,
        heard: VerifySession.Ending.Result?,
        asked: Gesture?,
    ): State {
        // Neutral failures and failures that are not refusals keep the general advice.
        if (state !is State.Failed || state.neutral || e !is CheckRefused) return state

        return state.copy(advice = FailureAdvice.of(e.reason, heard?.reason, heard?.hint, asked))
    }

    /** Stops the stream; its later callbacks belong to an old generation and are ignored. */
    private fun stopSession() {
        // The generation is bumped before the stream is stopped, so any callback the stop itself
        // provokes is already stale when it reaches the main thread.
        synchronized(this) { generation++ }
        session?.stop()
        finishSession()
    }

    /** Releases capture resources after stream shutdown. */
    internal fun finishSession() {
        // The frame tally is logged before it is stopped, and only if a session existed.
        session?.let { open ->
            tally.summary(open.dropped)?.let { Log.i(TAG, "stream: $it") }
        }
        tally.stop()
        disarm()
        handler.removeCallbacksAndMessages(PROMPT_TOKEN)
        handler.removeCallbacksAndMessages(COUNTDOWN_TOKEN)
        waitingToStart = false
        readyAt = null
        framedSince = null
        waitingCamera = null
        flash = null
        prompt = null
        promptAccepted = false
        forgetSeen()
        session = null
        opening = false
        // The session key belongs to the controller from the time the session is created, so it is
        // closed here.
        sessionKey?.close()
        sessionKey = null
    }

    /** An account this check created, handed to the wallet once the flow is done. */
    class Created(val account: NewAccount, val identity: String)

    /** Why a donation could not be recorded. */
    enum class DonationProblem {
        OUTDATED,
        NOT_YOURS,
        TOO_LATE,
        RETRY,
    }

    enum class Outcome { ENROLLED, RENEWED }

    enum class PasswordProblem { TOO_SHORT, MISMATCH }

    /** The account part of a pass: the claimed username and whether the password opens it. */
    data class AccountResult(
        val username: String?,
        val passwordOpens: Boolean?,
    )

    /** Session lifecycle state used by the verification UI. */
    sealed interface State {
        data object Idle : State

        /** The reason for the check, shown before the camera is asked for. */
        data class Intro(val purpose: Purpose) : State

        /** The camera is running and the check is starting or under way. */
        data object Capturing : State

        /** The camera permission was refused. */
        data object NoCamera : State

        /** Choose and check the username before the capture begins. */
        data class ChooseUsername(
            val taken: String? = null,
            val invalid: Boolean = false,
            val checking: Boolean = false,
            val offline: Boolean = false,
        ) : State

        /** Claim a username for an account that passed without one. */
        data class ClaimUsername(
            val taken: String?,
            val failed: Boolean,
            val working: Boolean,
            val required: Boolean,
            val invalid: Boolean = false,
        ) : State

        /** Choose how to name the account to recover. */
        data class RecoverWhich(val byAddress: Boolean, val invalid: Boolean) : State

        data class ChoosePassword(val problem: PasswordProblem?) : State

        /** The stream has ended and the verdict is awaited. */
        data object Checking : State

        /** The pass is being written. */
        data object Binding : State

        /** The pass needs [feeBonn] to be confirmed before it is sent. */
        data class ConfirmFee(val feeBonn: Long) : State

        data class Passed(
            val outcome: Outcome,
            val identity: String?,
            val landed: Boolean,
            val account: AccountResult? = null,
        ) : State

        data class Donate(
            val status: DonationStatus,
            val working: Boolean,
            val problem: DonationProblem?,
        ) : State

        data object TryLater : State

        data object OutOfTries : State

        data class Failed(
            val attempts: Int,
            val neutral: Boolean,
            val advice: FailureAdvice = FailureAdvice.General,
            /** The stream has ended but the server's verdict has not arrived yet. */
            val settling: Boolean = false,
        ) : State

        /** The signup needs more captures. */
        data class OneMore(val captures: Int, val needed: Int) : State

        /** The person's card is held on another device. */
        data object HeldElsewhere : State

        data object HandoffLoading : State

        data class HandoffIntro(val purpose: HandoffPurpose) : State

        data class HandoffDone(val passed: Boolean) : State

        data class Unavailable(
            val kind: Problem,
            /** What went wrong, for diagnosis rather than copy. */
            val reason: String? = null,
        ) : State
    }

    /** Why the flow stopped. */
    enum class Problem {
        OFFLINE,
        SERVER,
        /** The server speaks a different protocol than this wallet does. */
        OUTDATED,
        EXPIRED,
        SIGNUP_ENDED,
        NOT_THE_TRANSACTION,
        NO_ACCOUNT,
        SIGN_IN,
        /** The camera failed or did not deliver in time. */
        CAMERA,
    }
}
