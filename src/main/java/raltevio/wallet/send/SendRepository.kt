package raltevio.wallet.send

import java.io.IOException
import java.util.Base64
import raltevio.wallet.ffi.Instruction
import raltevio.wallet.ffi.PortfolioException
import raltevio.wallet.ffi.SwapException
import raltevio.wallet.ffi.TokenTransfer
import raltevio.wallet.ffi.TransferException
import raltevio.wallet.ffi.UnsignedTransaction
import raltevio.wallet.ffi.assembleTransaction
import raltevio.wallet.ffi.buildTransactionMessage
import raltevio.wallet.ffi.createTokenAccountInstruction
import raltevio.wallet.ffi.derivePurseAddress
import raltevio.wallet.ffi.deriveTokenAccountAddress
import raltevio.wallet.ffi.memoInstruction
import raltevio.wallet.ffi.measureTransaction
import raltevio.wallet.ffi.parseMint
import raltevio.wallet.ffi.parseTokenAccount
import raltevio.wallet.ffi.systemTransferInstruction
import raltevio.wallet.ffi.tokenAccountRentBytes
import raltevio.wallet.ffi.tokenTransferInstruction
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SignatureStatus
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.assetLabel
import raltevio.wallet.signer.TransactionSigner
import raltevio.wallet.you.PurseTerms
import raltevio.wallet.you.readPurseTerms

/**
 * Everything to send one payment, and everything to know whether it can be sent at
 * all, gathered from the network and put together.
 *
 * The short version is [plan]: it asks the chain the questions that decide the answer
 * and returns either a finished transaction message or the reason there is not one.
 */
class SendRepository(
    private val rpc: SolanaRpc,
    /** Passed to [assetLabel] to name each row. */
    private val tokenName: String,
    /** The vault program the purse terms are read from. */
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
    /**
     * The Bonn mint, offered as a sendable even when nothing of it is held.
     * Null when there is none, which leaves the purse unread.
     */
    private val bonnMint: String? = Endpoints.BONN_MINT,
) {

    /**
     * Every SPL Token and Token-2022 mint this owner holds accounts of, plus SOL itself
     * and the Bonn mint, together with the purse balance and terms when [identity] is given.
     */
    fun sendable(owner: String, identity: String?): SendableAssets {
        // The lamport balance is the SOL row's total, matching decimals 9.
        val sol = rpc.getBalance(owner).toULong()

        // Every token account under the owner, grouped by mint.
        val holdings = LinkedHashMap<String, MutableList<Holding>>()
        for (program in listOf(
            Endpoints.TOKEN_PROGRAM_ID,
            Endpoints.TOKEN_2022_PROGRAM_ID,
        )) {
            for (account in rpc.getTokenAccountsWithAddress(owner, program)) {
                val token = parseTokenAccount(account.data)
                // Each account of a mint stays its own Holding. They are never merged, which is
                // why a send can fail with SplitAcrossAccounts.
                holdings.getOrPut(token.mint) { mutableListOf() } += Holding(account.address, token.amount)
            }
        }

        // The mints we hold, plus the Bonn even when nothing of it is held yet.
        val mints = (holdings.keys + listOfNotNull(bonnMint)).distinct()
        // Results are read by index, so the order of mints must stay the same from here through
        // mapIndexedNotNull.
        val infos = rpc.getMultipleAccounts(mints)

        // A mint's decimals are read from the mint account itself.
        val tokens = mints.mapIndexedNotNull { i, asset ->
            val info = infos[i] ?: return@mapIndexedNotNull null
            // Only mints owned by one of the two token programs are kept, so tokenProgramId always
            // names the program that owns the mint.
            if (info.owner != Endpoints.TOKEN_PROGRAM_ID &&
                info.owner != Endpoints.TOKEN_2022_PROGRAM_ID
            ) {
                return@mapIndexedNotNull null
            }
            // A mint that will not parse is skipped rather than failing the whole call.
            val decimals = try {
                parseMint(info.data).decimals.toInt()
            } catch (unrecognised: PortfolioException) {
                return@mapIndexedNotNull null
            }
            // Largest first, as Sendable.holdings requires.
            val sources = holdings[asset].orEmpty().sortedByDescending { it.amount }

            // Empty mints are dropped, except the Bonn.
            if (sources.isEmpty() && asset != bonnMint) return@mapIndexedNotNull null
            Sendable(
                asset = asset,
                label = assetLabel(asset, tokenName),
                decimals = decimals,
                tokenProgramId = info.owner,
                holdings = sources,
                total = sources.sumOf { it.amount },
            )
        }

        // Sol first, the Bonn next, then the rest by total, largest first.
        val ordered = mutableListOf(
            Sendable(
                asset = Endpoints.SOL_ASSET,
                label = assetLabel(Endpoints.SOL_ASSET, tokenName),
                decimals = 9,
                tokenProgramId = null,
                holdings = emptyList(),
                total = sol,
            ),
        )
        // The Bonn sits second even with a zero total.
        tokens.firstOrNull { it.asset == bonnMint }?.let(ordered::add)
        ordered += tokens.filterNot { it.asset == bonnMint }.sortedByDescending { it.total }

        // Best effort: a purse that cannot be read has no balance to show.
        val purseBonn = identity?.let { purseBalance(it) }
        val terms = identity?.let { readPurseTerms(rpc, vaultProgramId) }
        return SendableAssets(ordered.toList(), purseBonn, terms)
    }

    /**
     * Everything send needs to know before it can send: what is owed, whether it can
     * be paid, and whether the network will take it.
     */
    fun plan(request: Request): Plan {
        // Both checks run before any network call, so these refusals cost no RPC round trips.
        if (request.recipient == request.sender) return refuse(Reason.ToYourself)
        // For tokens, total adds up every holding, so passing here does not mean one holding can
        // pay. tokenTransfer checks that.
        if (request.amount > request.asset.total) return refuse(Reason.AboveBalance(request.asset.total))
        // A blank memo counts as none: no memo instruction is added, and Ready.memo is null.
        val memo = request.memo?.takeIf(String::isNotBlank)

        val attempt = when (request.asset.isSol) {
            true -> solTransfer(request)
            false -> tokenTransfer(request)
        }
        // A refusal here returns from plan itself.
        val built = when (attempt) {
            is Refusal -> return refuse(attempt.reason)
            is Built -> attempt
        }

        // The memo is signed by the sender.
        val memoInstruction = memo?.let {
            try {
                memoInstruction(it, request.sender)
            } catch (long: TransferException.MemoTooLong) {
                // The length reported is the one the memo builder measured.
                return refuse(Reason.MemoTooLong(long.length.toInt()))
            }
        }
        val instructions = built.instructions + listOfNotNull(memoInstruction)

        // The size is measured against the real blockhash, because that is what will be signed.
        val message = buildTransactionMessage(
            UnsignedTransaction(
                payer = request.sender,
                recentBlockhash = rpc.getLatestBlockhash(),
                instructions = instructions,
                lookupTables = emptyList(),
            ),
        )
        // This is measured after the memo is appended, because the memo alone can push the message
        // past the limit.
        val measured = measureTransaction(message)
        val size = Size(measured.wireSize, measured.limit, measured.fits)
        if (!size.fits) return refuse(Reason.TooLarge(size))

        // The fee for one signature is used only if the node declines to price the message.
        val base64Message = Base64.getEncoder().encodeToString(message)
        // Null is kept as is in Ready.feeLamports, while the balance check falls back to the base
        // fee.
        val fee = rpc.getFeeForMessage(base64Message)
        // The fee, any rent for a new token account and, for SOL only, the amount itself all come
        // out of the sender's lamports. A token send needs only the fee and rent. For example, a
        // 5,000 fee with no rent and 1,000,000 lamports sent needs 1,005,000.
        val needed = saturatingSum(
            fee ?: BASE_SIGNATURE_FEE_LAMPORTS,
            built.rentLamports,
            if (request.asset.isSol) saturatedLong(request.amount) else 0L,
        )
        val balance = rpc.getBalance(request.sender)
        if (balance < needed) return refuse(Reason.NotEnoughSol(needed, balance))

        return Plan.Ready(
            message = message,
            instructions = instructions,
            asset = request.asset,
            amount = request.amount,
            recipient = request.recipient,
            destinationKind = built.kind,
            destinationAccount = built.destinationAccount,
            rentLamports = built.rentLamports,
            feeLamports = fee,
            memo = memo,
            size = size,
            holder = built.holder,
        )
    }

    /**
     * Assemble what the signer signed and hand it to the network, returning its
     * signature. Throws when a signature is still missing.
     */
    fun sendSigned(message: ByteArray, signer: TransactionSigner): String {
        // Only the signer's signature is supplied. Any other required signer shows up in
        // missingSigners, and the send stops before reaching the network.
        val tx = assembleTransaction(message, listOf(signer.signTransactionMessage(message)))
        if (tx.missingSigners.isNotEmpty()) {
            throw IOException("this transaction still needs ${tx.missingSigners.joinToString()} to sign it")
        }
        return rpc.sendTransaction(Base64.getEncoder().encodeToString(tx.transaction))
    }

    /** The network's account of [signature], for following it to settlement. */
    fun status(signature: String): SignatureStatus? = rpc.getSignatureStatus(signature)

    /** [value] as a signed lamport count, capped at [Long.MAX_VALUE]. */
    private fun saturatedLong(value: ULong): Long =
        if (value > Long.MAX_VALUE.toULong()) Long.MAX_VALUE else value.toLong()

    private fun refuse(reason: Reason): Plan = Plan.Refused(reason)

    private fun solTransfer(request: Request): Attempt {
        val existing = rpc.getAccount(request.recipient)

        // A new system account must receive at least the rent exemption for zero bytes.
        if (existing == null) {
            // Only a recipient that does not exist yet has to be sent at least this minimum. A
            // negative minimum is treated as zero.
            val minimum = rpc.getMinimumBalanceForRentExemption(0)
            if (request.amount < minimum.coerceAtLeast(0).toULong()) {
                return Refusal(Reason.BelowRentExemption(minimum))
            }
        }
        return Built(
            instructions = listOf(systemTransferInstruction(request.sender, request.recipient, request.amount)),
            kind = when {
                // The transfer always goes to the recipient address itself. Only the reported kind
                // depends on the account's owner.
                existing == null || existing.owner == SYSTEM_PROGRAM_ID -> DestinationKind.WALLET
                else -> DestinationKind.PROGRAM_OWNED
            },
            destinationAccount = request.recipient,
            rentLamports = 0,
            holder = request.recipient,
        )
    }

    private fun tokenTransfer(request: Request): Attempt {
        val program = requireNotNull(request.asset.tokenProgramId) {
            "a token transfer needs the mint's token program"
        }

        // Sends from the first holding that can pay the whole amount; holdings are never
        // combined, so the largest single one is reported when none is enough.
        val source = request.asset.holdings.firstOrNull { it.amount >= request.amount }
        // Holdings are kept largest first, so the source found is the largest holding. When none
        // is found, even the largest falls short.
        if (source == null) {
            // With no holdings at all, the reported largest is 0.
            val largest = request.asset.holdings.maxOfOrNull { it.amount } ?: 0UL
            return Refusal(Reason.SplitAcrossAccounts(largest))
        }

        val existing = rpc.getAccount(request.recipient)
        // A recipient that is itself a token account receives directly, with no account created
        // and no rent.
        val asAccount = existing != null && (
            existing.owner == Endpoints.TOKEN_PROGRAM_ID ||
                existing.owner == Endpoints.TOKEN_2022_PROGRAM_ID
            )
        if (asAccount) {
            // A token-program account that will not parse as a token account is treated
            // as a program-owned owner address.
            val token = try {
                // asAccount is true only when existing is non-null.
                parseTokenAccount(existing!!.data)
            } catch (unrecognised: PortfolioException) {
                return ownerDestination(request, program, source, DestinationKind.PROGRAM_OWNED)
            }
            // A mismatched mint is refused rather than redirected to a derived account.
            if (token.mint != request.asset.asset) {
                return Refusal(Reason.DestinationHoldsAnotherMint(token.mint))
            }
            // The holder is the token account's owner, not the address that was entered.
            return Built(
                instructions = listOf(transferInstruction(request, program, source.address, request.recipient)),
                kind = DestinationKind.TOKEN_ACCOUNT,
                destinationAccount = request.recipient,
                rentLamports = 0,
                holder = token.owner,
            )
        }
        // The recipient is treated as the owner, and its derived token account receives the
        // transfer.
        return ownerDestination(
            request,
            program,
            source,
            when {
                existing == null || existing.owner == SYSTEM_PROGRAM_ID -> DestinationKind.WALLET
                else -> DestinationKind.PROGRAM_OWNED
            },
        )
    }

    /**
     * Sends to the recipient's derived token account, creating it first; rent is
     * counted only when that account does not exist yet.
     */
    private fun ownerDestination(
        request: Request,
        tokenProgram: String,
        source: Holding,
        kind: DestinationKind,
    ): Built {
        // The address is derived with the mint's own token program, so it matches the account the
        // create instruction makes.
        val account = deriveTokenAccountAddress(request.recipient, request.asset.asset, tokenProgram)

        val rent = when {
            // Rent is 0 when the derived account already exists, and is otherwise the exemption
            // for a token account of this program.
            rpc.getAccount(account) != null -> 0L
            else -> rpc.getMinimumBalanceForRentExemption(tokenAccountRentBytes(tokenProgram).toInt())
        }
        return Built(
            instructions = listOf(
                createTokenAccountInstruction(request.sender, request.recipient, request.asset.asset, tokenProgram),
                transferInstruction(request, tokenProgram, source.address, account),
            ),
            kind = kind,
            destinationAccount = account,
            rentLamports = rent,
            // The wallet the account is for, not the account.
            holder = request.recipient,
        )
    }

    private fun transferInstruction(request: Request, tokenProgram: String, source: String, destination: String): Instruction =
        tokenTransferInstruction(
            TokenTransfer(
                tokenProgramId = tokenProgram,
                source = source,
                mint = request.asset.asset,
                destination = destination,
                authority = request.sender,
                amount = request.amount,
                decimals = request.asset.decimals.toUByte(),
            ),
        )

    /**
     * What the purse holds, or null when there is no Bonn mint or the purse could not
     * be read. A purse account that does not exist holds zero.
     */
    private fun purseBalance(identity: String): ULong? = try {
        // Without a Bonn mint this returns null before any network call.
        val bonn = bonnMint ?: return null

        val account = derivePurseAddress(identity, bonn)
        // A missing purse account reads as 0, which is distinct from null when the purse cannot be
        // read.
        rpc.getAccountData(account)?.let { parseTokenAccount(it).amount } ?: 0UL
    } catch (transport: IOException) {
        null
    } catch (corrupt: PortfolioException) {
        null
    } catch (malformed: SwapException) {
        null
    }

    /**
     * [asset] as it will look once [net] more has arrived in [owner]'s derived token
     * account. SOL rows come back unchanged.
     */
    fun withIncoming(asset: Sendable, owner: String, net: ULong): Sendable {
        // SOL has no token program, so nothing is derived.
        val program = asset.tokenProgramId ?: return asset
        val account = deriveTokenAccountAddress(owner, asset.asset, program)
        // The derived account's entry is replaced, not duplicated, and the list is re-sorted to
        // stay largest first. For example, [A:50, D:10] with 45 incoming becomes [D:55, A:50] with
        // a total of 105.
        val current = asset.holdings.firstOrNull { it.address == account }
        return asset.copy(
            holdings = (asset.holdings.filterNot { it.address == account } +
                Holding(account, (current?.amount ?: 0UL) + net)).sortedByDescending { it.amount },
            total = asset.total + net,
        )
    }

    /** Adds lamport counts, capping at [Long.MAX_VALUE] instead of overflowing. */
    private fun saturatingSum(vararg values: Long): Long {
        var total = 0L
        for (value in values) {
            // The bound is checked before adding, so the sum stops at Long.MAX_VALUE instead of
            // wrapping negative. For example, a total of MAX - 10 plus a value of 20 gives MAX.
            total = if (total > Long.MAX_VALUE - value) Long.MAX_VALUE else total + value
        }
        return total
    }

    /** Who we are sending to, and in what, and how much. */
    data class Request(
        val sender: String,
        val asset: Sendable,
        val recipient: String,
        val amount: ULong,
        val memo: String?,
    )

    /** What we are sending. */
    data class Sendable(
        /** `"SOL0"` for sol, else the mint, base58. */
        val asset: String,
        /** The name this is shown under — see [assetLabel]. */
        val label: String,
        val decimals: Int,
        /** Null for sol, which has no token program. */
        val tokenProgramId: String?,
        /** Largest first: a send takes from the front. */
        val holdings: List<Holding>,
        /** What the holdings add to, in the asset's own raw units. */
        val total: ULong,
    ) {
        /**
         * This decides between solTransfer and tokenTransfer in plan.
         */
        val isSol get() = asset == Endpoints.SOL_ASSET
    }

    data class Holding(val address: String, val amount: ULong)

    /** What there was to send, and what the purse held at the moment of looking. */
    data class SendableAssets(
        val rows: List<Sendable>,
        /** Null when none could be read — not zero, none. */
        val purseBonn: ULong?,
        /** The purse terms read at the same time, or null when no identity was given. */
        val purseTerms: PurseTerms?,
    )

    sealed interface Plan {
        /** A transaction message ready to be signed, with what it will do. */
        data class Ready(
            /** Exactly the bytes to sign. */
            val message: ByteArray,
            /** The transfer instructions, memo included when there is one. */
            val instructions: List<Instruction>,
            val asset: Sendable,
            /** Raw units, exactly as sent. */
            val amount: ULong,
            val recipient: String,
            val destinationKind: DestinationKind,
            /** The account that will hold the result: the recipient's, or the one made for them. */
            val destinationAccount: String,
            /** Paid to make the destination rent-exempt; zero when no account is created. */
            val rentLamports: Long,
            /** The node's fee for the message, or null when it would not price it. */
            val feeLamports: Long?,
            val memo: String?,
            val size: Size,
            /** The wallet that ends up holding what was sent. */
            val holder: String,
        ) : Plan

        data class Refused(val reason: Reason) : Plan
    }

    sealed interface Reason {
        /** To the same account. */
        data object ToYourself : Reason
        data class AboveBalance(val available: ULong) : Reason
        /**
         * Enough of it, held in more accounts than one.
         * [largestAccount] is what a single account holds.
         */
        data class SplitAcrossAccounts(val largestAccount: ULong) : Reason
        /** A token account holding a different mint than the one being sent. */
        data class DestinationHoldsAnotherMint(val mint: String) : Reason
        data class NotEnoughSol(val neededLamports: Long, val availableLamports: Long) : Reason
        data class BelowRentExemption(val minimumLamports: Long) : Reason
        data class MemoTooLong(val length: Int) : Reason

        /** Larger than the network takes. */
        data class TooLarge(val size: Size) : Reason
    }

    /**
     * fits comes from measureTransaction and is not recomputed from wireSize and limit.
     */
    data class Size(val wireSize: UInt, val limit: UInt, val fits: Boolean)

    /** What kind of account receives the transfer. */
    enum class DestinationKind {
        /** A system account, or one that does not exist yet. */
        WALLET,
        /** A token account, at exactly this address, holding exactly this mint. */
        TOKEN_ACCOUNT,
        /** An account owned by some other program. */
        PROGRAM_OWNED,
    }

    /**
     * This is an internal result that plan turns into either Plan.Refused or a finished message.
     */
    private sealed interface Attempt

    private class Built(
        val instructions: List<Instruction>,
        val kind: DestinationKind,
        val destinationAccount: String,
        val rentLamports: Long,
        val holder: String,
    ) : Attempt

    private class Refusal(val reason: Reason) : Attempt

    private companion object {
        const val SYSTEM_PROGRAM_ID = "11111111111111111111111111111111"

        /** The fee for one signature, used when the node does not price the message. */
        const val BASE_SIGNATURE_FEE_LAMPORTS = 5_000L
    }
}
