package raltevio.wallet.you

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.Base64
import java.util.concurrent.Executor
import raltevio.wallet.ffi.PortfolioException
import raltevio.wallet.ffi.SponsoredException
import raltevio.wallet.ffi.SponsoredMessage
import raltevio.wallet.ffi.derivePurseAddress
import raltevio.wallet.ffi.parseTokenAccount
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.net.ApiException
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.verify.Base58
import raltevio.wallet.verify.awaitLanded
import raltevio.wallet.verify.signAndSend

/**
 * State and actions behind the owner's own screen: profile, money, connected apps, activity,
 * withheld posts and account deletion.
 */
class YouController(
    private val api: YouApi,
    private val gate: SessionGate,
    private val rpc: SolanaRpc,
    private val background: Executor,
    private val main: Executor,
    private val onMoved: () -> Unit = {},
    // The two paths that move $BONN: sponsored withdraw, direct deposit.
    private val withdrawals: PurseWithdrawals = PurseWithdrawals(api, gate, rpc),
    private val deposits: BalanceDeposits = BalanceDeposits(api, gate, rpc),
) {
    data class AccountBalance(
        val account: Account,
        val amount: Load<ULong>,
    )

    /** The dashboard's three reads, kept apart so one empty feed never hides the rest. */
    data class Activity(
        val dashboard: Load<Dashboard>,
        val posts: Load<List<OwnPost>>,
        val seats: Load<List<JurySeat>>,
    )

    /** Bumped on each [load] and on [clear], so a stale profile answer is dropped. */
    private var generation = 0

    /** The identity whose purse was read last, reused when money moved. */
    private var lastIdentity: String? = null

    var profile: Load<OwnProfile> by mutableStateOf(Load.Idle)
        private set

    /** The purse's $BONN in base units. [Load.Failed] when no $BONN mint is configured for this network. */
    var purse: Load<ULong> by mutableStateOf(Load.Idle)
        private set

    /** The signing key's own $BONN balance, read on chain. Distinct from [purse]. */
    var spendable: Load<ULong> by mutableStateOf(Load.Idle)
        private set

    /** The purse's vesting terms. Null until read. */
    var terms: PurseTerms? by mutableStateOf(null)
        private set

    /**
     * The other keys of the card's accounts, with their own balances. Separate from [purse] and
     * [spendable], which belong to the signing key.
     */
    var others: Map<String, Load<ULong>> by mutableStateOf(emptyMap())
        private set

    /** The wallet's names for the account keys, as the server heard them. */
    var kinds: Map<String, String> by mutableStateOf(emptyMap())
        private set

    /** The key [kinds] were last requested for; an answer for any other key is dropped. */
    private var kindsKey: String? = null

    /** The key [others] are accounts beside. A different key clears them. */
    private var signingKey: String? by mutableStateOf(null)

    /** Every key on the card, refreshed with [readMoney]; they drive the balances in [others]. */
    private var cardKeys: List<String> by mutableStateOf(emptyList())

    /** Whether the signing key is held by a Ledger. */
    private var signingIsLedger: Boolean by mutableStateOf(false)

    /**
     * The card's accounts with their balances. The signing key's row shows [spendable], the
     * others their entry in [others]. Empty until the signing key is known.
     */
    val accounts: List<AccountBalance>
        get() {
            // With no signing key known there are no rows at all, and total falls back to usable.
            val signer = signingKey ?: return emptyList()
            return accountsOf(cardKeys, signer, signingIsLedger, kinds).map { account ->
                val amount = if (account.signing) spendable else others[account.address] ?: Load.Idle
                AccountBalance(account, amount)
            }
        }

    /** The purse and [spendable] together, each counted as far as it has answered. */
    val usable: ULong?
        get() {
            val purseBalance = (purse as? Load.Ready)?.value
            val sendable = (spendable as? Load.Ready)?.value
            // A side that has not answered is passed on as null.
            return moneyTotal(purseBalance, sendable)
        }

    /**
     * The owner's whole $BONN this wallet knows about: [usable] when there are no card accounts,
     * otherwise the purse beside every account's balance.
     */
    val total: ULong?
        get() {
            val list = accounts
            if (list.isEmpty()) return usable
            // Balances that have not answered are passed on as null.
            val purseLine = (purse as? Load.Ready)?.value
            val amounts = list.map { row -> (row.amount as? Load.Ready)?.value }
            return accountsTotal(purseLine, amounts)
        }

    var apps: Load<List<ConnectedApp>> by mutableStateOf(Load.Idle)
        private set

    var activity: Load<Activity> by mutableStateOf(Load.Idle)
        private set

    /** The trips in flight. One at a time: a second tap while working does nothing. */
    var move: Move by mutableStateOf(Move.Idle)
        private set

    /** Erasing the account. [clear] keeps it once the account has been deleted. */
    var deletion: Deletion by mutableStateOf(Deletion.Idle)
        private set

    /** Posts withheld from the board, readable only by their owner. */
    var withheld: Load<List<OwnPost>> by mutableStateOf(Load.Idle)
        private set

    /** Whether a withheld post has been published since the last [clear]. */
    var withheldPublished: Boolean by mutableStateOf(false)
        private set

    /** The state of each withheld post's publish attempt, by post id. */
    var withheldRows: Map<String, Retry> by mutableStateOf(emptyMap())
        private set

    /** What became of a publish attempt on a withheld post. */
    sealed interface Retry {
        data object Publishing : Retry

        /** The server asked to try later. */
        data object Waiting : Retry

        data class Failed(val reason: String) : Retry
    }

    sealed interface Move {
        data object Idle : Move

        data class Working(val kind: Kind) : Move

        data class Quoted(val quote: WithdrawQuote, val checked: SponsoredMessage) : Move

        data class Done(val kind: Kind, val signature: String, val landed: Boolean) : Move

        /** The move failed, with the reason. */
        data class Failed(val kind: Kind, val reason: String) : Move

        data object NeedsPass : Move

        /** The device answered, but not with a signature — a declined approval, a locked ledger. */
        data class Device(val kind: Kind, val problem: LedgerProblem) : Move

        /** A planned deposit, shown before anything is signed. */
        data class DepositPlanned(val planned: BalanceDeposits.Planned) : Move
    }

    enum class Kind { WITHDRAW, DEPOSIT }

    /** The account-erasure flow. [Confirm] names what will be forgotten ([preview]). */
    sealed interface Deletion {
        data object Idle : Deletion

        data object Reading : Deletion

        data class Confirm(
            val preview: DeletionPreview,
            val working: Boolean = false,
            val problem: String? = null,
        ) : Deletion

        /** Terminal: the server deleted the account. */
        data object Deleted : Deletion

        /** Reading the preview failed; the account is untouched. */
        data class Failed(val reason: String) : Deletion
    }

    /** Load the profile and, alongside it, the money for this signer. */
    fun load(signer: AccountSigner, identity: String?, interactive: Boolean = false) {
        // Taken before the read starts, so the answer can compare it against any later load or
        // clear; only the newest call writes the profile.
        val g = ++generation
        // A profile already shown stays on screen during a refresh instead of falling back to
        // loading.
        if (profile !is Load.Ready) profile = Load.Loading
        background.execute {
            val result =
                attempt {
                    gate.run(signer, interactive) { token -> api.me(token) }
                }
            // Compose state is written on the main executor, and an answer from an earlier load or
            // from before a clear is dropped here.
            main.execute { if (g == generation) profile = result }
        }
        readMoney(signer.address, identity)
    }

    /**
     * Reload the purse, the balances and the terms for this key, leaving the profile alone.
     * [keys] are the card's account keys and [ledger] whether this key is a Ledger; each stays as
     * it was when null. A null [identity] shows the purse as zero.
     */
    fun readMoney(
        key: String,
        identity: String?,
        keys: List<String>? = null,
        ledger: Boolean? = null,
    ) {
        // Switching keys empties the other balances, since they were accounts beside the previous
        // key.
        if (key != signingKey) {
            others = emptyMap()
            // A cached name is for THIS key's card and nobody else's.
            if (key != kindsKey) kinds = emptyMap()
        }
        signingKey = key
        keys?.let { cardKeys = it }
        ledger?.let { signingIsLedger = it }
        // A null identity has no purse to derive, so it reads as zero rather than failing.
        if (identity != null) readPurse(identity) else purse = Load.Ready(0uL)
        readSpendable(key)
        // The signing key is read as spendable; the other card keys are read here.
        readOthers(cardKeys.distinct().filter { it != key })
        // The terms do not depend on the key and are replaced whole when they answer.
        background.execute {
            val read = readPurseTerms(rpc)
            main.execute { terms = read }
        }
    }

    /**
     * Read the other accounts' balances, each its own line and each allowed to fail alone. A key
     * already answered is kept while its follow-up is in flight. No published mint is one line
     * per key, not a read per key that fails the same way.
     */
    private fun readOthers(keys: List<String>) {
        val mint = Endpoints.BONN_MINT
        // Keys that already answered keep their Ready value through the refresh; the rest show
        // loading, or the no-mint reason when no mint is configured. The map's keys become exactly
        // this list, so a key dropped from the card disappears.
        others = keys.associateWith { key ->
            others[key] as? Load.Ready
                ?: (if (mint == null) Load.Failed(NO_MINT) else Load.Loading)
        }
        // With no mint nothing is read, since every line already carries NO_MINT.
        if (mint == null) return
        for (key in keys) {
            // One task per key, so a slow or failing key never holds up the rest.
            background.execute {
                val result: Load<ULong> =
                    try {
                        Load.Ready(readSpendable(rpc, key, mint))
                    } catch (e: IOException) {
                        Load.Failed(e.message ?: OFFLINE)
                    } catch (e: Exception) {
                        Load.Failed(e.message ?: e::class.java.simpleName)
                    }
                main.execute {
                    // A sign-out mid-read must not resurrect the account's keys on a signed-out phone.
                    if (others.containsKey(key)) others = others + (key to result)
                }
            }
        }
    }

    /**
     * Pull what the owner named each key. Replaces rather than merges; a failed read leaves the
     * names as they were.
     */
    fun loadKeyNames(signer: AccountSigner) {
        // Recorded before the read starts, so a later call for another key makes this answer
        // stale.
        kindsKey = signer.address
        background.execute {
            val result = attempt { gate.run(signer, false) { token -> api.accountKinds(token) } }
            main.execute {
                // A name is for this key's card, so an answer that came back after the
                // wallet moved on is for an address now gone and must not land.
                if (result is Load.Ready && signer.address == kindsKey) kinds = result.value
            }
        }
    }

    /** Read this key's own $BONN balance off chain. */
    fun readSpendable(key: String) {
        val mint = Endpoints.BONN_MINT
        // With no mint there is nothing to read, so the failure is set at once on the calling
        // thread instead of being queued.
        if (mint == null) {
            spendable = Load.Failed(NO_MINT)
            return
        }
        val g = generation
        background.execute {
            val result: Load<ULong> =
                try {
                    Load.Ready(readSpendable(rpc, key, mint))
                } catch (e: IOException) {
                    Load.Failed(e.message ?: OFFLINE)
                } catch (e: Exception) {
                    Load.Failed(e.message ?: e::class.java.simpleName)
                }
            main.execute { if (g == generation && signingKey == key) spendable = result }
        }
    }

    /** Read the purse's $BONN straight off chain. A purse account that does not exist reads as zero. */
    fun readPurse(identity: String) {
        // Kept so that a finished move can read the purse again without the caller passing the
        // identity.
        lastIdentity = identity
        val mint = Endpoints.BONN_MINT
        if (mint == null) {
            purse = Load.Failed(NO_MINT)
            return
        }
        val g = generation
        background.execute {
            val result: Load<ULong> =
                try {
                    val address = derivePurseAddress(identity, mint)
                    val data = rpc.getAccountData(address)
                    // No account data means the purse account has never been created, and that
                    // reads as zero rather than as an error.
                    Load.Ready(if (data == null) 0uL else parseTokenAccount(data).amount)
                } catch (e: IOException) {
                    Load.Failed(e.message ?: OFFLINE)
                } catch (e: PortfolioException) {
                    Load.Failed(e.message ?: e::class.java.simpleName)
                } catch (e: Exception) {
                    Load.Failed(e.message ?: e::class.java.simpleName)
                }
            main.execute { if (g == generation && identity == lastIdentity) purse = result }
        }
    }

    fun quoteWithdraw(
        signer: AccountSigner,
        identity: String,
        amount: ULong,
    ) {
        act(Kind.WITHDRAW) {
            // Only a quote comes back here; nothing is signed until confirmWithdraw.
            val flow = withdrawals.quote(signer, identity, amount)
            Move.Quoted(flow.quote, flow.checked)
        }
    }

    /** A deposit is planned first; nothing is signed until [confirmDeposit]. */
    fun planDeposit(
        signer: AccountSigner,
        identity: String,
        amount: ULong,
    ) {
        act(Kind.DEPOSIT) { Move.DepositPlanned(deposits.plan(signer, identity, amount)) }
    }

    /** Send the planned deposit and report whether it landed. */
    fun confirmDeposit(signer: AccountSigner) {
        // Only a plan on screen can be confirmed; in any other state this does nothing.
        val planned = (move as? Move.DepositPlanned)?.planned ?: return
        act(Kind.DEPOSIT) {
            val (signature, landed) = deposits.send(planned, signer)
            // Balances are read again only once the deposit has landed.
            if (landed) main.execute { moved(signer.address) }
            Move.Done(Kind.DEPOSIT, signature, landed)
        }
    }

    fun confirmWithdraw(signer: AccountSigner) {
        // Only a quote on screen can be confirmed; in any other state this does nothing.
        val quote = move as? Move.Quoted ?: return
        // What is signed is the message the quote was checked against, not a new request.
        act(Kind.WITHDRAW) { send(Kind.WITHDRAW, quote.checked, signer) }
    }

    /** Cancel a quote or a plan. Nothing was signed. */
    fun clearMove() {
        move = Move.Idle
    }

    fun loadApps(
        signer: AccountSigner,
        interactive: Boolean = false,
    ) {
        apps = Load.Loading
        background.execute {
            val result =
                attempt {
                    gate.run(signer, interactive) { token -> api.connectedApps(token) }
                }
            main.execute { apps = result }
        }
    }

    /** Revoke on the server, then read the list again from the server rather than trusting the edit. */
    fun revokeApp(
        signer: AccountSigner,
        integration: String,
    ) {
        // Revoking always runs interactively.
        background.execute {
            val revoked =
                attempt {
                    gate.run(signer, true) { token -> api.revokeApp(integration, token) }
                }
            main.execute {
                // The list is read again either way, so what ends up shown comes from the server.
                if (revoked is Load.Failed) apps = revoked
                loadApps(signer, interactive = true)
            }
        }
    }

    /**
     * Read the dashboard's three feeds one after another, each kept on its own so one empty
     * result never stops the others rendering. Without a [username] the posts feed is empty.
     */
    fun loadActivity(
        signer: AccountSigner,
        username: String?,
        interactive: Boolean = false,
    ) {
        activity = Load.Loading
        background.execute {
            val dashboard =
                attempt {
                    gate.run(signer, interactive) { token -> api.dashboard(token) }
                }
            val posts =
                username
                    ?.let { name ->
                        attempt {
                            gate.run(signer, interactive) { token -> api.posts(name, token) }
                        }
                    } ?: Load.Ready(emptyList())
            val seats =
                attempt {
                    gate.run(signer, interactive) { token -> api.jurySeats(token) }
                }
            // When every feed needs the device, ask once for the lot instead of three times.
            val load =
                if (listOf(dashboard, posts, seats).all { it == Load.NeedsDevice }) {
                    Load.NeedsDevice
                } else {
                    // Any mix that is not all NeedsDevice is Ready, each feed carrying its own
                    // state, so one failure shows in its own section only.
                    Load.Ready(Activity(dashboard, posts, seats))
                }
            main.execute { activity = load }
        }
    }

    /** Read the owner's withheld posts. */
    fun loadWithheld(
        signer: AccountSigner,
        interactive: Boolean = false,
    ) {
        background.execute {
            val result =
                attempt {
                    gate.run(signer, interactive) { token -> api.withheldPosts(token) }
                }
            main.execute { withheld = result }
        }
    }

    /** Publish a withheld post by fresh approval. A post already publishing is left alone. */
    fun publishWithheld(
        signer: AccountSigner,
        postId: String,
    ) {
        // A second tap while the first publish is in flight starts no second request.
        if (withheldRows[postId] == Retry.Publishing) return
        withheldRows = withheldRows + (postId to Retry.Publishing)
        background.execute {
            val failure: Retry? =
                try {
                    // The result is not used; reaching the next line means the post was published.
                    gate.run(signer, true) { token -> api.publishUnboosted(postId, token) }
                    null
                } catch (_: NotYet) {
                    // A request to wait is kept apart from a failure, so the row can offer a later
                    // try.
                    Retry.Waiting
                } catch (_: NeedsPass) {
                    Retry.Failed(NEEDS_PASS)
                } catch (e: ApiException.Rejected) {
                    Retry.Failed(e.detail ?: e.status.toString())
                } catch (e: Exception) {
                    Retry.Failed(e.message ?: e::class.java.simpleName)
                }
            main.execute {
                if (failure == null) {
                    // Published: forget the attempt and drop the post from the withheld list.
                    withheldRows = withheldRows - postId
                    (withheld as? Load.Ready)?.value?.let { posts ->
                        withheld = Load.Ready(posts.filterNot { it.id == postId })
                    }
                    // This stays true until clear, even if later publishes fail.
                    withheldPublished = true
                } else {
                    withheldRows = withheldRows + (postId to failure)
                }
            }
        }
    }

    /** Lets a post that was told to wait be tried again. */
    fun retryAgain(postId: String) {
        // Only a Waiting row is cleared; a Publishing or Failed row is left as it is.
        if (withheldRows[postId] == Retry.Waiting) withheldRows = withheldRows - postId
    }

    /** Read what a deletion would remove before asking the owner to confirm it. */
    fun startDeletion(signer: AccountSigner) {
        deletion = Deletion.Reading
        background.execute {
            // Reading the preview always runs interactively.
            val result = attempt { gate.run(signer, true) { token -> api.deletionPreview(token) } }
            val load: Deletion =
                when (result) {
                    is Load.Ready -> Deletion.Confirm(result.value)
                    is Load.Failed -> Deletion.Failed(result.reason)
                    else -> Deletion.Failed(result.toString())
                }
            main.execute { deletion = load }
        }
    }

    /**
     * Erase the account, sending the [typed] confirmation and whether to [forfeitFunds].
     *
     * Ask the server for the exact statement, check it equals the one built here from the
     * signed-in account, then sign it. This is the anti-substitution gate before a hardware wallet
     * is asked to approve.
     */
    fun confirmDeletion(
        signer: AccountSigner,
        typed: String,
        forfeitFunds: Boolean,
    ) {
        val confirm = deletion as? Deletion.Confirm ?: return
        // The preview stays on screen while working, and the previous problem is cleared before
        // the new try.
        deletion = confirm.copy(working = true, problem = null)
        // The statement must name the account this screen shows: the identity whose purse was read
        // and the profile's username, never the challenge's own fields. An unknown identity
        // matches no statement.
        val identity = lastIdentity.orEmpty()
        val username = (profile as? Load.Ready)?.value?.username
        background.execute {
            val outcome =
                try {
                    // The challenge, the signature and the delete all run inside one gate.run, so
                    // they share one token.
                    gate.run(signer, true) { token ->
                        val challenge = api.deletionChallenge(token)
                        val signature =
                            signer.signText(
                                verifiedDeletionStatement(
                                    served = challenge.statement,
                                    identity = identity,
                                    username = username,
                                    nonce = challenge.nonce,
                                ),
                            )
                        // The nonce from the same challenge goes back with the Base58 signature,
                        // tying this signature to this one request.
                        api.deleteAccount(challenge.nonce, Base58.encode(signature.signature), signature.format, typed, forfeitFunds, token)
                    }
                    Deletion.Deleted
                } catch (e: ApiException.Rejected) {
                    // A refusal returns to the same preview with the reason, so the owner can try
                    // again without reading the preview afresh.
                    confirm.copy(working = false, problem = e.detail ?: e.status.toString())
                } catch (e: Exception) {
                    confirm.copy(working = false, problem = e.message ?: e::class.java.simpleName)
                }
            main.execute { deletion = outcome }
        }
    }

    /** Dismiss a reading that failed, or a confirmation that is no longer wanted. */
    fun cancelDeletion() {
        deletion = Deletion.Idle
    }

    fun clear() {
        // Bumping the generation drops any profile read still in flight.
        generation++
        profile = Load.Idle
        purse = Load.Idle
        spendable = Load.Idle
        // Emptying this also drops the answers of other-balance reads still in flight, because
        // they only write keys still in the map.
        others = emptyMap()
        kinds = emptyMap()
        // With no key recorded, a name read still in flight no longer matches and its answer is
        // dropped.
        kindsKey = null
        signingKey = null
        cardKeys = emptyList()
        signingIsLedger = false
        terms = null
        apps = Load.Idle
        activity = Load.Idle
        move = Move.Idle
        withheld = Load.Idle
        withheldRows = emptyMap()
        withheldPublished = false
        // The receipt of a deletion outlives the account that deleted it.
        if (deletion != Deletion.Deleted) deletion = Deletion.Idle
    }

    // ----- Moving money --------------------------------------------------------------------------

    /**
     * One withdraw or deposit at a time. A second call while the first is working does nothing,
     * because signing twice is how the same intent pays twice.
     */
    private fun act(
        kind: Kind,
        work: () -> Move,
    ) {
        // Only Working blocks a new call; a Quoted or DepositPlanned move is replaced by the next
        // withdraw or deposit.
        if (move is Move.Working) return
        // Set on the calling thread before any background work, so a second tap that arrives
        // before the task starts already sees Working and returns.
        move = Move.Working(kind)
        background.execute {
            val result: Move =
                try {
                    work()
                } catch (_: NeedsPass) {
                    Move.NeedsPass
                } catch (e: LedgerException) {
                    Move.Device(kind, e.problem)
                } catch (e: ApiException.Rejected) {
                    Move.Failed(kind, e.detail ?: e.status.toString())
                } catch (e: Exception) {
                    Move.Failed(kind, e.message ?: e::class.java.simpleName)
                }
            // Every outcome, including an exception, lands here, so the Working state always ends.
            main.execute { move = result }
        }
    }

    /** Sign and send the checked message, then poll until it lands. */
    private fun send(
        kind: Kind,
        checked: SponsoredMessage,
        signer: AccountSigner,
    ): Move {
        val signature =
            signAndSend(rpc, checked.message, checked.cosignatures, signer)
        // Polls up to LANDING_POLLS times on the background thread, with Thread::sleep as the wait
        // between polls.
        val landed = awaitLanded(rpc, signature, LANDING_POLLS, Thread::sleep)
        // moved writes Compose state, so it runs on main, and only once the transaction has
        // landed.
        if (landed) main.execute { moved(signer.address) }
        return Move.Done(kind, signature, landed)
    }

    /** The money moved: read it again, and tell the host. */
    private fun moved(key: String) {
        // A null lastIdentity shows the purse as zero.
        readMoney(key, lastIdentity)
        onMoved()
    }

    /** Run a check, turning a [SponsoredException] into [NotWhatWasAsked]. */
    @Throws(NotWhatWasAsked::class)
    private fun <T> refusedAs(check: () -> T): T {
        try {
            return check()
        } catch (e: SponsoredException) {
            throw NotWhatWasAsked(e.message ?: e::class.java.simpleName)
        }
    }

    /** A transaction that will not decode is one the checker never saw either, so it is not signed. */
    @Throws(NotWhatWasAsked::class)
    private fun decode(base64: String): ByteArray {
        try {
            return Base64.getDecoder().decode(base64)
        } catch (_: IllegalArgumentException) {
            throw NotWhatWasAsked("the transaction was not base64")
        }
    }

    companion object {
        // How many times a sent transaction is polled for landing.
        private const val LANDING_POLLS = 30

        // Reasons shown in place of a balance.
        const val OFFLINE = "offline"
        const val NO_MINT = "no \$BONN on this network yet"

        const val DELETION_HEADER = "Raltevio account deletion v1"

        const val RETRY_AFTER_MILLIS = 60000L

        // The reason recorded when publishing a withheld post needs a pass.
        const val NEEDS_PASS = "NEEDS_PASS"

        /**
         * The exact statement a hardware wallet is asked to sign before deletion. A missing
         * [username] reads as "(none)".
         */
        fun deletionStatement(
            identity: String,
            username: String?,
            nonce: String,
        ): String =
            listOf(
                DELETION_HEADER,
                "Delete this account permanently.",
                "Identity: $identity",
                "Username: ${username ?: "(none)"}",
                "Nonce: $nonce",
            ).joinToString("\n")

        /**
         * Accept the server's statement only when it exactly equals the locally built one, so
         * the device never signs different words than the screen shows.
         */
        fun verifiedDeletionStatement(
            served: String,
            identity: String,
            username: String?,
            nonce: String,
        ): String {
            val expected = deletionStatement(identity, username, nonce)
            // The comparison is exact, so a single differing space or line ending refuses the
            // deletion.
            if (served != expected) throw NotWhatWasAsked("the deletion is not the one shown")
            // The locally built text is what goes on to be signed.
            return expected
        }
    }

    /** A transaction the user was not shown, and therefore not signed. */
    class NotWhatWasAsked(
        reason: String,
    ) : IOException(
            "not signed: $reason",
        )
}
