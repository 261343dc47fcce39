package raltevio.wallet.swap

import java.io.IOException
import java.math.BigInteger
import java.util.Base64
import raltevio.wallet.ffi.AccountMeta
import raltevio.wallet.ffi.AssembledTransaction
import raltevio.wallet.ffi.Instruction
import raltevio.wallet.ffi.LookupTable
import raltevio.wallet.ffi.PendingRotation
import raltevio.wallet.ffi.PortfolioException
import raltevio.wallet.ffi.SignerSignature
import raltevio.wallet.ffi.SwapException
import raltevio.wallet.ffi.SwapTerms
import raltevio.wallet.ffi.TransactionException
import raltevio.wallet.ffi.UnsignedTransaction
import raltevio.wallet.ffi.WithdrawBonnParams
import raltevio.wallet.ffi.WithdrawalTerms
import raltevio.wallet.ffi.assembleTransaction
import raltevio.wallet.ffi.buildTransactionMessage
import raltevio.wallet.ffi.checkSwapComposition
import raltevio.wallet.ffi.createTokenAccountInstruction
import raltevio.wallet.ffi.deriveAssociatedTokenAddress
import raltevio.wallet.ffi.deriveEconomicsConfigAddress
import raltevio.wallet.ffi.derivePurseAddress
import raltevio.wallet.ffi.keyPriorityFeeCapLamports
import raltevio.wallet.ffi.measureTransaction
import raltevio.wallet.ffi.messageSigners
import raltevio.wallet.ffi.parseAddressLookupTable
import raltevio.wallet.ffi.parseMint
import raltevio.wallet.ffi.readIdentityCardForKey
import raltevio.wallet.ffi.readWithdrawalTerms
import raltevio.wallet.ffi.systemTransferInstruction
import raltevio.wallet.ffi.tokenAccountRentBytes
import raltevio.wallet.ffi.withdrawBonnInstruction
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SignatureStatus
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.TransactionSigner

/**
 * Plans and sends Jupiter swaps from this key's wallet or from its \$BONN
 * Balance.
 *
 * A swap that does not fit one transaction is quoted again with at most
 * [TIGHT_MAX_ACCOUNTS] accounts. A Balance swap that still does not fit is
 * split into a withdrawal and a swap of its own.
 */
class SwapRepository(
    private val rpc: SolanaRpc,
    private val jupiter: JupiterSwap,
    private val sponsor: PurseSwapSponsor,
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
    /** The \$BONN mint, when this network has one. */
    private val bonnMint: String? = Endpoints.BONN_MINT,
) {
    data class Request(
        val authority: String,
        val identity: String?,
        val inputMint: String,
        val outputMint: String,
        val amount: ULong,
        val slippageBps: Int,
        val fromPurse: Boolean,
    )

    sealed interface Plan {
        data class PurseLockedDuringRotation(val effectiveAt: Long) : Plan

        data class BelowWithdrawalMinimum(
            val minimum: ULong,
            val requested: ULong,
        ) : Plan

        data class NoRoute(val reason: String) : Plan

        data class TwoStep(
            val quote: JupiterSwap.Quote,
            val withdrawalMessage: ByteArray,
            val swapMessage: ByteArray,
            val withdrawalSize: Size,
            val swapSize: Size,
            val withdrawalFee: ULong,
            val outputDecimals: Int?,
            val withdrawalSponsor: Sponsorship,
            val keyRentLamports: Long,
        ) : Plan {
            /** The withdrawal is the only instruction of its own transaction. */
            val withdrawalIndex: Int
                get() = 0
        }

        data class Atomic(
            val quote: JupiterSwap.Quote,
            val message: ByteArray,
            val size: Size,
            /** Zero from a wallet account. */
            val withdrawalFee: ULong,
            val requotedTighter: Boolean,
            val outputDecimals: Int?,
            /** Present when the relayer pays. */
            val sponsor: Sponsorship?,
            /** What the key pays to open accounts the relayer does not. */
            val keyRentLamports: Long,
            /** Below what the key must keep, on top of the rent; null from a wallet. */
            val keyShortfallLamports: Long?,
            /** Index of the vault program's instruction in the message, when there is one. */
            val withdrawalIndex: Int? = null,
        ) : Plan
    }

    private class Route(
        val quote: JupiterSwap.Quote,
        val instructions: JupiterSwap.RouteInstructions,
    )

    private sealed interface Routing {
        data class Found(val route: Route) : Routing
        data class None(val reason: String) : Routing
    }

    /**
     * What the relayer pays for in a sponsored swap, and what this key
     * repays it.
     */
    data class Sponsorship(
        val relayer: String,
        val createsBonnAccount: Boolean,
        val fundsWsolAccount: Boolean,
        /** What the fee payer is repaid for opening the wSOL account; zero when it is not opened. */
        val wsolRepaymentLamports: Long,
    )

    data class Size(
        val wireSize: UInt,
        val limit: UInt,
        val signers: UInt,
        val fits: Boolean,
    )

    private class Packed(
        val message: ByteArray,
        val size: Size,
        val instructions: List<Instruction>,
        val sponsorship: Sponsorship? = null,
    )

    fun plan(request: Request): Plan {
        if (request.fromPurse) {
            // A Balance swap must start from the $BONN mint, and on a network without one it fails
            // with IllegalArgumentException.
            require(bonnMint != null && request.inputMint == bonnMint) {
                "the Balance holds only \$BONN, so a swap from it starts from \$BONN"
            }
        }

        // A Balance locked by a pending rotation cannot be drawn from.
        if (request.fromPurse) {
            // This is checked before withdrawal terms or any route are read, so a locked Balance
            // costs no quote.
            pendingRotation(request)?.also { return Plan.PurseLockedDuringRotation(it.effectiveAt) }
        }
        // A withdrawal below the Balance's minimum is refused before any
        // route is asked for.
        val terms = if (request.fromPurse) withdrawalTerms() else null
        terms?.let {
            if (request.amount < it.minimum) {
                return Plan.BelowWithdrawalMinimum(it.minimum, request.amount)
            }
        }

        val relayer = if (request.fromPurse) relayer(request.authority) else null
        val existing = if (request.fromPurse) existingAccounts(request) else null
        val withdrawalFee = terms?.fee ?: 0UL
        val outputDecimals = outputDecimals(request.outputMint)

        /**
         * The shortfall is worked out only for a Balance swap, and a wallet swap leaves it null.
         * withdrawalIndex is null when no instruction belongs to the vault program.
         */
        fun atomicPlan(route: Route, packed: Packed, requotedTighter: Boolean, fee: ULong): Plan.Atomic {
            val rent = keyRent(request, packed.instructions)
            return Plan.Atomic(
                quote = route.quote,
                message = packed.message,
                size = packed.size,
                withdrawalFee = fee,
                requotedTighter = requotedTighter,
                outputDecimals = outputDecimals,
                sponsor = packed.sponsorship,
                keyRentLamports = rent,
                keyShortfallLamports = if (relayer != null) keyShortfall(request, rent, route.quote) else null,
                withdrawalIndex = packed.instructions.indexOfFirst { it.programId == vaultProgramId }
                    .takeIf { it >= 0 },
            )
        }

        /**
         * The first quote sets no account cap. A second quote, capped at TIGHT_MAX_ACCOUNTS, is
         * asked for only when this one does not fit.
         */
        val loose = when (val routed = route(request, maxAccounts = null, relayer = relayer)) {
            is Routing.None -> return Plan.NoRoute(routed.reason)
            is Routing.Found -> routed.route
        }
        val packed = assemble(request, loose, relayer, existing)
        if (packed.size.fits) {
            return atomicPlan(loose, packed, false, withdrawalFee)
        }

        val tight = route(request, maxAccounts = TIGHT_MAX_ACCOUNTS, relayer = relayer)
        val tightRoute = (tight as? Routing.Found)?.route
        val tightPacked = tightRoute?.let { assemble(request, it, relayer, existing) }
        /**
         * A tight quote with no route, or one that still does not fit, falls through to the split
         * or to the oversized fallback.
         */
        if (tightRoute != null && tightPacked != null && tightPacked.size.fits) {
            return atomicPlan(tightRoute, tightPacked, true, withdrawalFee)
        }

        // Neither quote fits one transaction: a Balance swap is split in
        // two, and any other goes out as the last route assembled.
        val carried = tightRoute ?: loose
        /**
         * A Balance swap always has both a relayer and existing, so it is split. A wallet swap is
         * returned as an Atomic whose size.fits is false.
         */
        return if (relayer != null && existing != null) {
            splitInTwo(request, carried, withdrawalFee, outputDecimals, relayer, existing)
        } else {
            // requotedTighter is true whenever a tight route was found, even one that did not fit.
            atomicPlan(carried, tightPacked ?: packed, tightRoute != null, 0UL)
        }
    }

    /**
     * Signs the message with this key, adds the relayer's cosignature when
     * the swap is sponsored, and sends it.
     */
    fun sendSigned(
        message: ByteArray,
        signer: TransactionSigner,
        sponsor: Sponsorship? = null,
    ): String {
        // The relayer comes first because the fee payer is the message's first signer.
        if (sponsor != null) {
            // Checked before this key signs: the message must name the
            // relayer and this key as its signers, in that order.
            val expected = listOf(sponsor.relayer, signer.address)
            val actual = messageSigners(message)
            if (actual != expected) {
                throw IOException(
                    "this transaction is signed by ${actual.joinToString()}, not by the relayer and this key",
                )
            }
        }
        val own = signer.signTransactionMessage(message)
        var assembled = assembleTransaction(message, listOf(own))
        if (sponsor != null) {
            // After this key signs, only the relayer may still be missing.
            if (assembled.missingSigners != listOf(sponsor.relayer)) {
                throw IOException(
                    "this transaction still needs ${assembled.missingSigners.joinToString()} to sign it",
                )
            }
            // The cosigned answer is checked against the message this key
            // signed before it is sent.
            val cosigned = this.sponsor.cosign(assembled.transaction)
            assembled = withRelayerSignature(message, own, sponsor, cosigned)
        }
        // This also applies to an unsponsored message: one that needs any signer besides this key
        // is not sent.
        if (assembled.missingSigners.isNotEmpty()) {
            throw IOException("this transaction still needs ${assembled.missingSigners.joinToString()} to sign it")
        }
        return rpc.sendTransaction(Base64.getEncoder().encodeToString(assembled.transaction))
    }

    /** The signature's status, by RPC. */
    fun status(signature: String): SignatureStatus? = rpc.getSignatureStatus(signature)

    // Checks the relayer's cosigned transaction against what this key
    // signed, and rebuilds it from the relayer's signature and this key's.
    private fun withRelayerSignature(
        message: ByteArray,
        own: SignerSignature,
        sponsor: Sponsorship,
        cosigned: PurseSwapSponsor.Cosigned,
    ): AssembledTransaction {
        fun refuse(reason: String): Nothing =
            throw SponsorshipException.Malformed(COSIGN_PATH, null, reason)

        val relayer = sponsor.relayer

        // Something the relayer did not promise.
        if (cosigned.feePayer != relayer) {
            refuse("it was signed by ${cosigned.feePayer}, not $relayer")
        }
        // The relayer must fund the wSOL account and quote its repayment exactly as this key
        // composed them. Otherwise the repayment transfer in the signed message would not match
        // what the relayer agreed to.
        if (cosigned.sponsorsWsolAccount != sponsor.fundsWsolAccount ||
            cosigned.wsolRepaymentLamports != sponsor.wsolRepaymentLamports
        ) {
            refuse(
                "it read a wSOL repayment of ${cosigned.wsolRepaymentLamports} lamports, " +
                    "not the ${sponsor.wsolRepaymentLamports} this key composed",
            )
        }

        val transaction = cosigned.transaction
        // The cosigned bytes are a one-byte signature count of 2, the relayer's 64-byte signature,
        // this key's 64-byte signature, then the message. For a 400-byte message that is 1 + 128 +
        // 400 = 529 bytes, and any other length is refused before a byte is compared.
        if (transaction.size != SIGNATURE_BYTES * 2 + 1 + message.size ||
            transaction[0].toInt() != 2
        ) {
            refuse("it is not a two-signature transaction over this message")
        }
        if (!transaction.copyOfRange(1 + SIGNATURE_BYTES * 2, transaction.size).contentEquals(message)) {
            refuse("it is a different message from the one this key signed")
        }
        // The second slot must hold this key's own signature.
        if (!transaction.copyOfRange(1 + SIGNATURE_BYTES, 1 + SIGNATURE_BYTES * 2)
                .contentEquals(own.signature)
        ) {
            refuse("it does not carry this key's signature")
        }

        // Only the relayer's signature is taken from the answer. The transaction is rebuilt from
        // the message this key composed, so nothing else the relayer sent goes out.
        val sig = SignerSignature(relayer, transaction.copyOfRange(1, 1 + SIGNATURE_BYTES))
        return try {
            assembleTransaction(message, listOf(sig, own))
        } catch (e: TransactionException) {
            throw SponsorshipException.Malformed(COSIGN_PATH, e, e.message)
        }
    }

    /**
     * With no relayer, Long.MAX_VALUE leaves the key's cap as the only bound on the priority fee.
     */
    private fun route(
        request: Request,
        maxAccounts: Int?,
        relayer: PurseSwapSponsor.FeePayer?,
    ): Routing =
        when (
            val quote = jupiter.quote(
                request.inputMint,
                request.outputMint,
                request.amount,
                request.slippageBps,
                maxAccounts,
            )
        ) {
            is JupiterSwap.QuoteResult.NoRoute -> Routing.None(quote.reason)
            is JupiterSwap.QuoteResult.Routed ->
                Routing.Found(
                    Route(
                        quote = quote.quote,
                        instructions = jupiter.instructions(
                            quote.quote,
                            request.authority,
                            // The priority fee is capped by the relayer's
                            // limit and by the key's own cap.
                            Math.min(
                                relayer?.maxPriorityFeeLamports ?: Long.MAX_VALUE,
                                keyPriorityFeeCapLamports().toLong(),
                            ),
                            // Jupiter wraps and unwraps SOL itself unless this
                            // swap composes its own wSOL legs.
                            !composesWsol(request),
                        ),
                    ),
                )
        }

    private fun assemble(
        request: Request,
        route: Route,
        relayer: PurseSwapSponsor.FeePayer?,
        existing: Existing?,
    ): Packed = when {
        // From a wallet account, the caller pays its own fee and Jupiter's
        // instructions go in as they are.
        relayer == null || existing == null ->
            compile(
                payer = request.authority,
                instructions = ArrayList<Instruction>().apply {
                    addAll(route.instructions.computeBudget)
                    addAll(route.instructions.setup)
                    add(route.instructions.swap)
                    addAll(route.instructions.cleanup)
                }.toList(),
                lookupTableAddresses = route.instructions.lookupTableAddresses,
                sponsorship = null,
                terms = terms(request, route, feePayer = request.authority),
            )

        else -> {
            // The relayer opens the wSOL account only when the key has none. Otherwise no create
            // is added and no repayment is owed.
            val wsolLegs = wsolLegs(request, route, if (existing.wsolAccount) null else relayer.address)
            val sponsorship = Sponsorship(
                relayer = relayer.address,
                createsBonnAccount = !existing.bonnAccount,
                fundsWsolAccount = wsolLegs.create != null,
                wsolRepaymentLamports = if (wsolLegs.create != null) relayer.wsolRentLamports else 0L,
            )

            val instructions = ArrayList<Instruction>().apply {
                addAll(route.instructions.computeBudget)
                // Opened with the relayer's lamports when the key has no
                // wSOL account.
                wsolLegs.create?.let(::add)
                // Jupiter's own creates of the wSOL and $BONN accounts are dropped, since this
                // code opens those accounts through the wSOL leg and the withdrawal.
                addAll(setupFor(request, route))
                // The relayer pays for the withdrawal exactly when the key has no $BONN account,
                // matching createsBonnAccount.
                add(withdrawal(request, if (existing.bonnAccount) request.authority else relayer.address))
                add(route.instructions.swap)
                // Jupiter's close of the wSOL account is dropped and the composed close is added
                // below, so the account is closed once, back to this key.
                addAll(cleanupFor(request, route))
                wsolLegs.close?.let(::add)
                // The key repays the relayer for the wSOL account's rent.
                if (wsolLegs.create != null) {
                    add(
                        systemTransferInstruction(
                            request.authority,
                            relayer.address,
                            relayer.wsolRentLamports.toULong(),
                        ),
                    )
                }
            }.toList()

            // The shape is checked on the instruction list before compiling, so a refused swap
            // reads no blockhash or lookup tables.
            checkSponsoredShape(request, instructions, relayer, sponsorship)

            compile(
                payer = relayer.address,
                instructions = instructions,
                lookupTableAddresses = route.instructions.lookupTableAddresses,
                sponsorship = sponsorship,
                terms = terms(
                    request, route,
                    feePayer = relayer.address,
                    relayer = relayer,
                    wsolRentLamports = sponsorship.wsolRepaymentLamports,
                ),
            )
        }
    }

    /**
     * What this swap is expected to be, checked against the compiled
     * message before it is signed.
     */
    private fun terms(
        request: Request,
        route: Route,
        feePayer: String,
        relayer: PurseSwapSponsor.FeePayer? = null,
        wsolRentLamports: Long = 0L,
    ) = SwapTerms(
        request.authority,
        feePayer,
        request.inputMint,
        request.amount,
        route.quote.outAmount,
        request.slippageBps.toUShort(),
        relayer?.maxPriorityFeeLamports?.toULong() ?: keyPriorityFeeCapLamports(),
        wsolRentLamports.toULong(),
        vaultProgramId,
    )

    /**
     * Too heavy as one transaction: the withdrawal goes out alone, paid for
     * by the relayer, and the swap follows as this key's own transaction.
     */
    private fun splitInTwo(
        request: Request,
        route: Route,
        withdrawalFee: ULong,
        outputDecimals: Int?,
        relayer: PurseSwapSponsor.FeePayer,
        existing: Existing,
    ): Plan {
        // The relayer funds no wSOL account in the split; it pays only for the withdrawal and,
        // when missing, the $BONN account.
        val sponsorship = Sponsorship(
            relayer = relayer.address,
            createsBonnAccount = !existing.bonnAccount,
            fundsWsolAccount = false,
            wsolRepaymentLamports = 0L,
        )

        val withdrawalIx = listOf(withdrawal(request, if (existing.bonnAccount) request.authority else relayer.address))
        checkSponsoredShape(request, withdrawalIx, relayer, sponsorship)
        val withdrawal = compile(relayer.address, withdrawalIx, emptyList(), sponsorship)

        // In the split, the swap is this key's own transaction. So this key opens its own wSOL
        // account when it has none, and no repayment is owed.
        val wsolLegs = wsolLegs(request, route, if (existing.wsolAccount) null else request.authority)
        val swapIx = listOf(
            request.let {
                ArrayList<Instruction>().apply {
                    addAll(route.instructions.computeBudget)
                    wsolLegs.create?.let(::add)
                    addAll(setupFor(it, route))
                    add(route.instructions.swap)
                    addAll(cleanupFor(it, route))
                    wsolLegs.close?.let(::add)
                }.toList()
            },
        ).single()
        val swap = compile(
            payer = request.authority,
            instructions = swapIx,
            lookupTableAddresses = route.instructions.lookupTableAddresses,
            terms = terms(request, route, feePayer = request.authority),
        )

        return Plan.TwoStep(
            quote = route.quote,
            withdrawalMessage = withdrawal.message,
            swapMessage = swap.message,
            withdrawalSize = withdrawal.size,
            swapSize = swap.size,
            withdrawalFee = withdrawalFee,
            outputDecimals = outputDecimals,
            withdrawalSponsor = sponsorship,
            keyRentLamports = keyRent(request, swap.instructions),
        )
    }

    /**
     * The purse's address for this identity, or null on a network without
     * a \$BONN mint.
     */
    fun purseAddress(identity: String): String? {
        val mint = bonnMint ?: return null
        return derivePurseAddress(identity, mint)
    }

    private fun compile(
        payer: String,
        instructions: List<Instruction>,
        lookupTableAddresses: List<String>,
        sponsorship: Sponsorship? = null,
        terms: SwapTerms? = null,
    ): Packed {
        val tables = resolveLookupTables(lookupTableAddresses)
        // Each compile reads a fresh blockhash, so the loose and tight messages may carry
        // different ones.
        val message = buildTransactionMessage(
            UnsignedTransaction(payer, rpc.getLatestBlockhash(), instructions, tables),
        )
        // The compiled message is checked against the planned swap before
        // anything signs it.
        if (terms != null) {
            // A composition failure stops here, before any signature exists, as an IOException
            // carrying the reason.
            try {
                checkSwapComposition(message, tables, terms)
            } catch (e: SwapException) {
                val reason = (e as? SwapException.NotTheSwapPlanned)?.reason ?: e.message
                throw IOException("this swap was refused before signing: $reason", e)
            }
        }
        val size = measureTransaction(message)
        return Packed(
            message = message,
            size = Size(size.wireSize, size.limit, size.signers, size.fits),
            instructions = instructions,
            sponsorship = sponsorship,
        )
    }

    /**
     * Returns zero without an RPC read when this key opens no account.
     */
    private fun keyRent(request: Request, instructions: List<Instruction>): Long {
        // Keyed by the account: a create and an idempotent create of one
        // account open it once between them, whichever of them came first.
        val opened = LinkedHashMap<String, String>()
        for (instruction in instructions) {
            if (instruction.programId != ASSOCIATED_TOKEN_PROGRAM_ID || !ataCreationTag(instruction)) {
                continue
            }
            val accounts = instruction.accounts
            if (accounts.size < ATA_CREATE_ACCOUNTS || accounts[0].pubkey != request.authority) continue
            // An associated-token create lists payer, account, owner, mint, System program and
            // token program. Slot 0 says who pays and slot 5 sizes the account. Only creates this
            // key pays for are counted; those the relayer funds cost the key nothing.
            opened.putIfAbsent(accounts[1].pubkey, accounts[ATA_TOKEN_PROGRAM_SLOT].pubkey)
        }
        if (opened.isEmpty()) return 0L
        // An account that already exists costs this key nothing.
        val existing = rpc.getMultipleAccounts(opened.keys.toList())
        // The rent floor is read once per account size.
        val rentBySize = HashMap<Int, Long>()
        // The keys went to getMultipleAccounts in insertion order, and LinkedHashMap yields the
        // values in that same order. So existing[index] answers for the account whose token
        // program is being priced.
        return opened.values.withIndex().sumOf { (index, token) ->
            if (existing[index] != null) return@sumOf 0L
            val dataSize = tokenAccountRentBytes(token).toInt()
            rentBySize.getOrPut(dataSize) { rpc.getMinimumBalanceForRentExemption(dataSize) }
        }
    }

    /**
     * The key's balance, its rent and any SOL minimum out go to shortfall. The rent-exempt minimum
     * of a zero-data account is passed as a lambda.
     */
    private fun keyShortfall(request: Request, keyRent: Long, quote: JupiterSwap.Quote): Long =
        shortfall(
            rpc.getBalance(request.authority),
            keyRent,
            // The swap's minimum output counts only when it is SOL.
            if (request.outputMint == Endpoints.WSOL_MINT) {
                // A SOL output lands back as lamports when the wSOL account is closed to this key.
                quote.minimumOut.toLong()
            } else {
                0L
            },
        ) { rpc.getMinimumBalanceForRentExemption(0) }

    /** The identity's pending key rotation, if any. */
    private fun pendingRotation(request: Request): PendingRotation? {
        // A missing identity throws IllegalArgumentException, and an identity account absent from
        // the cluster throws IOException.
        val identity = request.identity ?: throw IllegalArgumentException(
            "a swap from the Balance needs the identity whose Balance it draws from",
        )
        val account = rpc.getAccount(identity)
            ?: throw IOException("the account is not on this cluster, so its Balance cannot be read")
        return readIdentityCardForKey(account.data, account.owner, vaultProgramId, identity, request.authority).pending
    }

    private fun withdrawalTerms(): WithdrawalTerms {
        val address = deriveEconomicsConfigAddress(vaultProgramId)
        val account = rpc.getAccount(address)
            ?: throw IOException("the economics config is not on this cluster, so no floor is known")
        return readWithdrawalTerms(account.data, account.owner, vaultProgramId)
    }

    private fun relayer(authority: String): PurseSwapSponsor.FeePayer {
        val relayer = sponsor.feePayer()
        // A relayer that is this key is refused.
        if (relayer.address == authority) {
            throw SponsorshipException.Malformed(
                FEE_PAYER_PATH,
                null,
                "the relayer is this key",
            )
        }
        return relayer
    }

    // Whether the key's wSOL and $BONN token accounts already exist.
    private class Existing(val wsolAccount: Boolean, val bonnAccount: Boolean)

    private fun existingAccounts(request: Request): Existing {
        /**
         * Results come back in request order: index 0 is the wSOL account and index 1 the $BONN
         * account.
         */
        val accounts = rpc.getMultipleAccounts(listOf(wsolAccount(request), bonnAccount(request)))
        return Existing(wsolAccount = accounts[0] != null, bonnAccount = accounts[1] != null)
    }

    private fun setupFor(request: Request, route: Route): List<Instruction> {
        val ours = buildSet {
            if (composesWsol(request)) add(wsolAccount(request))
            if (request.fromPurse) add(bonnAccount(request))
        }
        // Only associated-token creates whose account, in slot 1, is one of these are dropped;
        // every other setup instruction stays.
        return route.instructions.setup.filterNot { instruction ->
            instruction.programId == ASSOCIATED_TOKEN_PROGRAM_ID &&
                ataCreationTag(instruction) &&
                instruction.accounts.getOrNull(1)?.pubkey in ours
        }
    }

    private fun cleanupFor(request: Request, route: Route): List<Instruction> {
        if (!composesWsol(request)) return route.instructions.cleanup
        val wsolAccount = wsolAccount(request)
        return route.instructions.cleanup.filterNot { instruction ->
            instruction.programId == Endpoints.TOKEN_PROGRAM_ID &&
                instruction.data.firstOrNull()?.toInt() == TOKEN_CLOSE_ACCOUNT &&
                instruction.accounts.firstOrNull()?.pubkey == wsolAccount
        }
    }

    private fun ataCreationTag(instruction: Instruction): Boolean {
        // Empty data reads as tag 0, the plain create.
        val tag: Byte = instruction.data.firstOrNull() ?: 0
        return tag.toInt() == ATA_CREATE || tag.toInt() == ATA_CREATE_IDEMPOTENT
    }

    /**
     * Refuses a sponsored transaction the relayer would not pay for: System
     * transfers other than the wSOL repayment, the relayer named anywhere
     * but the withdrawal and the wSOL account's creation, and a priority fee
     * above the relayer's limit.
     */
    private fun checkSponsoredShape(
        request: Request,
        instructions: List<Instruction>,
        relayer: PurseSwapSponsor.FeePayer,
        sponsorship: Sponsorship,
    ) {
        fun refuse(reason: String): Nothing =
            throw IOException("this swap is not one the relayer pays for: $reason")

        var repayments = 0
        var unitPrice: Long? = null
        var unitLimit: Long? = null
        for (instruction in instructions) {
            val relayerSlots = instruction.accounts.withIndex()
                .filter { it.value.pubkey == relayer.address }
                .map { it.index }
            when (instruction.programId) {
                COMPUTE_BUDGET_PROGRAM_ID -> {
                    val data = instruction.data
                    when (data.firstOrNull()?.toInt()) {
                        // When a tag appears more than once, the last instruction's value is the
                        // one checked.
                        CB_SET_UNIT_LIMIT -> unitLimit = littleEndian(data, 1, 4)
                        CB_SET_UNIT_PRICE -> unitPrice = littleEndian(data, 1, 8)
                    }
                }

                SYSTEM_PROGRAM_ID -> {
                    val data = instruction.data
                    val accounts = instruction.accounts
                    // A transfer's data is a 4-byte tag of 2 followed by an 8-byte lamport amount,
                    // 12 bytes in all. Its only two accounts are the sender and the receiver.
                    if (data.size != SYSTEM_TRANSFER_DATA_LEN ||
                        littleEndian(data, 0, 4) != SYSTEM_TRANSFER.toLong()
                    ) {
                        refuse("a System instruction other than the repayment")
                    }
                    if (accounts.size != 2 ||
                        accounts[0].pubkey != request.authority ||
                        accounts[1].pubkey != relayer.address
                    ) {
                        refuse("a transfer that is not this key repaying the fee payer")
                    }
                    if (littleEndian(data, 4, 8) != relayer.wsolRentLamports) {
                        refuse("a repayment that is not the ${relayer.wsolRentLamports} lamports the relayer quoted")
                    }
                    repayments++
                    continue
                }
            }
            // System transfers never reach this check, because they continue above. Any other
            // instruction naming the relayer must be one of the two allowed below.
            if (relayerSlots.isEmpty()) continue
            // The relayer may appear once: as the withdrawal's payer, or as
            // the funder of this key's wSOL account.
            if (relayerSlots.size == 1) {
                val programId = instruction.programId
                if (programId == vaultProgramId) continue
                // Besides the withdrawal, the relayer may sit only in slot 0, as funder, of the
                // create that opens this key's wSOL account. Slot 3 of that create must be the
                // wSOL mint.
                if (programId == ASSOCIATED_TOKEN_PROGRAM_ID && relayerSlots[0] == 0 &&
                    instruction.accounts.getOrNull(1)?.pubkey == wsolAccount(request) &&
                    instruction.accounts.getOrNull(3)?.pubkey == Endpoints.WSOL_MINT
                ) {
                    continue
                }
            }
            refuse("the relayer is named by a ${instruction.programId} instruction")
        }

        // There must be exactly one repayment when the relayer opens the wSOL account, and none
        // otherwise.
        if (repayments != (if (sponsorship.fundsWsolAccount) 1 else 0)) {
            refuse(
                "$repayments repayments for ${if (sponsorship.fundsWsolAccount) "one" else "no"} funded wSOL account",
            )
        }

        val price = unitPrice ?: 0L
        // A limit of 200,000 units at 5,000 micro-lamports each is 1,000,000,000 micro-lamports,
        // which is 1,000 lamports. Three units at 1 micro-lamport still round up to 1 lamport.
        // With no limit instruction the 1,400,000-unit ceiling is assumed. The price goes through
        // an unsigned string, so a top-bit value is not taken as negative.
        if (price != 0L) {
            // The unit price is in micro-lamports per compute unit, rounded
            // up to whole lamports.
            val fee = BigInteger.valueOf(unitLimit ?: MAX_COMPUTE_UNITS)
                .multiply(BigInteger(java.lang.Long.toUnsignedString(price)))
                .add(BigInteger.valueOf(999_999L))
                .divide(BigInteger.valueOf(1_000_000L))
            if (fee > BigInteger.valueOf(relayer.maxPriorityFeeLamports)) {
                refuse("a priority fee of up to $fee lamports, above the ${relayer.maxPriorityFeeLamports} it pays")
            }
        }
    }

    /**
     * This reads width bytes little-endian, lowest byte first: 02 00 00 00 gives 2. An 8-byte
     * value at or above 2^63 comes back negative. Data too short throws, so a truncated budget or
     * transfer instruction is refused.
     */
    private fun littleEndian(data: ByteArray, offset: Int, width: Int): Long {
        if (data.size < offset + width) {
            throw IOException("an instruction too short to read")
        }
        var value = 0L
        for (i in width - 1 downTo 0) {
            value = (value shl 8) or (data[offset + i].toLong() and 0xffL)
        }
        return value
    }

    /**
     * The wSOL account's legs around a swap from the Balance into SOL: it
     * is opened when a funder is given, and closed back to this key after
     * the swap.
     */
    private class WsolLegs(val create: Instruction?, val close: Instruction?)

    private fun wsolLegs(request: Request, route: Route, funder: String?): WsolLegs {
        if (!composesWsol(request)) return WsolLegs(null, null)
        val wsolAccount = wsolAccount(request)

        val borrows = route.instructions.swap.accounts.any {
            it.pubkey == wsolAccount && it.isWritable
        }
        /**
         * Jupiter was told not to unwrap, so a route that does not write to the wSOL account would
         * leave nothing for the close to return.
         */
        if (!borrows) {
            throw IOException("Jupiter's route does not pay into this key's wSOL account, so it cannot be unwrapped")
        }

        val create = if (funder != null) {
            createTokenAccountInstruction(
                funder,
                request.authority,
                Endpoints.WSOL_MINT,
                Endpoints.TOKEN_PROGRAM_ID,
            )
        } else {
            null
        }

        // Closes the wSOL account back to this key, signed by this key as
        // its owner.
        val close = Instruction(
            programId = Endpoints.TOKEN_PROGRAM_ID,
            accounts = listOf(
                AccountMeta(wsolAccount, false, true),
                AccountMeta(request.authority, false, true),
                AccountMeta(request.authority, true, false),
            ),
            data = byteArrayOf(TOKEN_CLOSE_ACCOUNT.toByte()),
        )
        /**
         * The close lists the account, the destination and the signing owner, in the order the
         * Token program's CloseAccount takes them.
         */
        return WsolLegs(create, close)
    }

    private fun withdrawal(request: Request, payer: String): Instruction {
        val identity = request.identity ?: throw IllegalArgumentException(
            "a swap from the Balance needs the identity whose Balance it draws from",
        )
        return withdrawBonnInstruction(
            WithdrawBonnParams(
                payer,
                request.authority,
                identity,
                request.authority,
                purseMint(),
                // The withdrawal's amount is gross: the fee comes out of it, so the swap's whole
                // amount reaches this key.
                request.amount + withdrawalTerms().fee,
                vaultProgramId,
            ),
        )
    }

    private fun resolveLookupTables(addressList: List<String>): List<LookupTable> {
        if (addressList.isEmpty()) return emptyList()
        val accounts = rpc.getMultipleAccounts(addressList)
        return addressList.withIndex()
            .mapNotNull { (index, address) ->
                val account = accounts[index]
                // A lookup table address with no account is left out of the tables.
                if (account != null) LookupTable(address, parseAddressLookupTable(account.data, account.owner)) else null
            }
    }

    /** The output mint's decimals, or null when they cannot be read. */
    private fun outputDecimals(outputMint: String): Int? {
        // A mint that cannot be read or parsed leaves the decimals null rather than failing the
        // plan. The mask keeps them within 0 to 255.
        return try {
            (rpc.getAccountData(outputMint)?.let(::parseMint))?.decimals?.toInt()?.and(0xff)
        } catch (e: IOException) {
            null
        } catch (e: PortfolioException) {
            null
        }
    }

    private fun composesWsol(request: Request): Boolean =
        request.fromPurse && request.outputMint == Endpoints.WSOL_MINT

    /**
     * Throws IllegalStateException on a network without a $BONN mint.
     */
    private fun purseMint(): String = checkNotNull(bonnMint) { "this network has no \$BONN mint, so no Balance" }

    private fun wsolAccount(request: Request): String =
        deriveAssociatedTokenAddress(request.authority, Endpoints.WSOL_MINT)

    private fun bonnAccount(request: Request): String = deriveAssociatedTokenAddress(request.authority, purseMint())

    private companion object {
        /** Account cap for the second, tighter quote. */
        const val TIGHT_MAX_ACCOUNTS: Int = 24

        const val ASSOCIATED_TOKEN_PROGRAM_ID = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"
        const val ATA_TOKEN_PROGRAM_SLOT = 5
        const val ATA_CREATE_ACCOUNTS = 6
        const val ATA_CREATE = 0
        const val ATA_CREATE_IDEMPOTENT = 1
        const val TOKEN_CLOSE_ACCOUNT = 9

        const val COMPUTE_BUDGET_PROGRAM_ID = "ComputeBudget111111111111111111111111111111"
        const val SYSTEM_PROGRAM_ID = "11111111111111111111111111111111"
        const val SIGNATURE_BYTES = 64
        const val SYSTEM_TRANSFER = 2
        const val SYSTEM_TRANSFER_DATA_LEN = 12
        const val COSIGN_PATH = "/cosign/purse-swap"
        const val FEE_PAYER_PATH = "/cosign/fee-payer"
        const val CB_SET_UNIT_LIMIT = 2
        const val CB_SET_UNIT_PRICE = 3
        const val MAX_COMPUTE_UNITS = 1_400_000L
    }
}
