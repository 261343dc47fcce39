// Stand-in servers (stubs/server): Jupiter's swap API `https://lite-api.jup.ag/swap/v1`
// and the on-chain side that carries its routes out. Every route goes through one stand-in pool, a
// program of the stand-in ledger at Jupiter's program id, trading at the quote's rate (from the USD
// prices the price API serves, which a run or a test sets) against the pool's own token accounts,
// which a set-up fills (StandIns.liquidity). Its swap instruction is Jupiter v6's
// `shared_accounts_route`, as the app's swap check reads it (stubs/FORMATS.md): data
//   `SHA-256("global:shared_accounts_route")[0..8] ‖ id u8 ‖ route_plan (Borsh Vec: one step of the
//   stand-in pool, `00 ‖ percent 100 ‖ in 0 ‖ out 1`) ‖ in_amount u64 ‖ quoted_out_amount u64 ‖
//   slippage_bps u16 ‖ platform_fee_bps u8`; accounts 0 token program · 1 program authority, the pool
//   PDA("pool") · 2 user (s) · 3 user's input account (w) · 4 pool's input account (w) · 5 pool's
//   output account (w) · 6 user's output account (w) · 7 input mint · 8 output mint · 9 platform fee
//   account (none: the program) · 10 Token-2022 · 11 event authority · 12 the program. The pool pays
//   the quoted output.
// SOL trades as wrapped SOL (the mint So11…112, made at the start): the ledger's token program gets
// SyncNative and CloseAccount for it, and the pool moves a wrapped account's lamports with its amount.
package stubs.server

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64

class Swap(private val ledger: Ledger, private val jupiter: Jupiter) {
    init {
        if (ledger.account(Programs.WSOL_MINT) == null) ledger.createMint(Programs.WSOL_MINT, Jupiter.SOL_DECIMALS, Programs.TOKEN)
    }

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "GET /swap/v1/quote" to ::quote,
        "POST /swap/v1/swap-instructions" to ::instructions,
    )

    private fun program(mint: String) = ledger.account(mint)?.owner?.takeIf { it in Programs.TOKENS } ?: Programs.TOKEN

    private fun vault(mint: String) = Token.associatedAddress(SwapProgram.POOL, mint, program(mint))

    /** What [amount] of [input] buys of [output] at the set prices, if the pool can pay it. */
    private fun outAmount(input: String, output: String, amount: Long): Long? {
        val (inPrice, outPrice) = listOf(input, output).map { jupiter.prices[it]?.takeIf { p -> p > 0 } ?: return null }
        val (inDecimals, outDecimals) = listOf(input, output).map { ledger.account(it)?.data?.takeIf(Token::isMint)?.let(Token::decimals) ?: return null }
        val out = BigDecimal(amount).multiply(BigDecimal.valueOf(inPrice)).movePointRight(outDecimals - inDecimals)
            .divide(BigDecimal.valueOf(outPrice), 0, RoundingMode.DOWN)
        val held = ledger.account(vault(output))?.data?.let(Token::amount) ?: 0L
        return out.toLong().takeIf { input != output && it > 0 && out <= BigDecimal(held) && ledger.account(vault(input)) != null }
    }

    private fun quote(call: Call): Map<String, Any?> {
        val input = Base58.encode(Base58.address(call.query["inputMint"]) ?: refuse(400, null, "inputMint is not a mint"))
        val output = Base58.encode(Base58.address(call.query["outputMint"]) ?: refuse(400, null, "outputMint is not a mint"))
        val amount = call.query["amount"]?.toLongOrNull()?.takeIf { it > 0 } ?: refuse(400, null, "amount is not a positive whole number")
        val slippage = call.query["slippageBps"]?.toIntOrNull()?.takeIf { it in 0..10_000 } ?: 50
        val out = outAmount(input, output, amount) ?: return mapOf("error" to "Could not find any route", "errorCode" to "COULD_NOT_FIND_ANY_ROUTE")
        val least = out * (10_000 - slippage) / 10_000
        return mapOf(
            "inputMint" to input, "inAmount" to "$amount", "outputMint" to output, "outAmount" to "$out",
            "otherAmountThreshold" to "$least", "swapMode" to "ExactIn", "slippageBps" to slippage, "priceImpactPct" to "0",
            "routePlan" to listOf(mapOf("percent" to 100, "swapInfo" to mapOf("ammKey" to SwapProgram.POOL, "label" to "Stand-in pool",
                "inputMint" to input, "outputMint" to output, "inAmount" to "$amount", "outAmount" to "$out", "feeAmount" to "0", "feeMint" to input))),
            "contextSlot" to ledger.slot,
        )
    }

    private fun instructions(call: Call): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        val quote = call.body["quoteResponse"] as? Map<String, Any?> ?: refuse(400, null, "no quoteResponse")
        val user = call.body.address("userPublicKey")
        val input = quote.address("inputMint")
        val output = quote.address("outputMint")
        val (inAmount, out) = listOf("inAmount", "outAmount").map { quote.text(it).toLongOrNull() ?: refuse(400, null, "$it is not an amount") }
        if (outAmount(input, output, inAmount)?.let { it >= out } != true) return mapOf("error" to "the quote no longer holds")
        val wrap = call.body["wrapAndUnwrapSol"] != false
        val cap = (((call.body["prioritizationFeeLamports"] as? Map<*, *>)?.get("priorityLevelWithMaxLamports") as? Map<*, *>)?.get("maxLamports") as? Double)?.toLong()
        val priority = minOf(cap ?: PRIORITY_LAMPORTS, PRIORITY_LAMPORTS)
        val source = Token.associatedAddress(user, input, program(input))
        val destination = Token.associatedAddress(user, output, program(output))
        val wsol = Token.associatedAddress(user, Programs.WSOL_MINT, Programs.TOKEN)
        val setup = mutableListOf(createAccount(user, destination, output))
        if (wrap && input == Programs.WSOL_MINT) {
            setup += createAccount(user, source, input)
            setup += Ix(Programs.SYSTEM, listOf(Meta(user, true, true), Meta(source, writable = true)),
                ByteArray(12).also { Le.putU32(it, 0, Executor.SYSTEM_TRANSFER); Le.putU64(it, 4, inAmount) })
            setup += Ix(Programs.TOKEN, listOf(Meta(source, writable = true)), byteArrayOf(WrappedSol.SYNC_NATIVE.toByte()))
        }
        val slippage = (quote["slippageBps"] as? Double)?.toInt() ?: 0
        val swap = Ix(SwapProgram.ID, listOf(Meta(program(input)), Meta(SwapProgram.POOL), Meta(user, signer = true),
            Meta(source, writable = true), Meta(vault(input), writable = true), Meta(vault(output), writable = true),
            Meta(destination, writable = true), Meta(input), Meta(output), Meta(SwapProgram.ID), Meta(Programs.TOKEN_2022),
            Meta(SwapProgram.EVENT_AUTHORITY), Meta(SwapProgram.ID)),
            SwapProgram.ROUTE + byteArrayOf(0) + ROUTE_PLAN + ByteArray(19).also {
                Le.putU64(it, 0, inAmount); Le.putU64(it, 8, out); it[16] = slippage.toByte(); it[17] = (slippage shr 8).toByte()
            })
        val cleanup = Ix(Programs.TOKEN, listOf(Meta(wsol, writable = true), Meta(user, writable = true), Meta(user, signer = true)),
            byteArrayOf(WrappedSol.CLOSE_ACCOUNT.toByte())).takeIf { wrap && Programs.WSOL_MINT in listOf(input, output) }
        return mapOf(
            "computeBudgetInstructions" to listOf(
                json(Ix(Programs.COMPUTE_BUDGET, emptyList(), byteArrayOf(2) + ByteArray(4).also { Le.putU32(it, 0, UNITS) })),
                json(Ix(Programs.COMPUTE_BUDGET, emptyList(), byteArrayOf(3) + ByteArray(8).also { Le.putU64(it, 0, priority * 1_000_000 / UNITS) })),
            ),
            "setupInstructions" to setup.map(::json),
            "swapInstruction" to json(swap),
            "cleanupInstruction" to cleanup?.let(::json),
            "addressLookupTableAddresses" to emptyList<String>(),
        )
    }

    /** The associated token account's idempotent create, [user] paying. */
    private fun createAccount(user: String, account: String, mint: String) = Ix(Programs.ASSOCIATED_TOKEN,
        listOf(Meta(user, true, true), Meta(account, writable = true), Meta(user), Meta(mint), Meta(Programs.SYSTEM), Meta(program(mint))),
        byteArrayOf(1))

    private fun json(ix: Ix) = mapOf(
        "programId" to ix.program,
        "accounts" to ix.accounts.map { mapOf("pubkey" to it.key, "isSigner" to it.signer, "isWritable" to it.writable) },
        "data" to Base64.getEncoder().encodeToString(ix.data),
    )

    /** Set-up: adds [amount] of [mint] to the pool, making its account when missing. */
    fun liquidity(mint: String, amount: Long) {
        if (mint != Programs.WSOL_MINT) {
            ledger.mintTo(mint, SwapProgram.POOL, amount)
            return
        }
        val address = vault(mint)
        val account = ledger.account(address)
            ?: Account(ledger.rentExempt(Token.ACCOUNT_SIZE), Programs.TOKEN, Token.account(mint, SwapProgram.POOL, Programs.TOKEN))
        account.lamports += amount
        Le.putU64(account.data, 64, Token.amount(account.data) + amount)
        ledger.put(address, account)
    }

    private companion object {
        const val UNITS = 200_000L
        const val PRIORITY_LAMPORTS = 10_000L
        /** One step of the stand-in pool: its variant 0, 100 percent, from input 0 to output 1, as a Borsh Vec. */
        val ROUTE_PLAN = byteArrayOf(1, 0, 0, 0, 0, 100, 0, 1)
    }
}

/** The stand-in pool's program (the layout at the top of this file). */
object SwapProgram {
    const val ID = "JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4"
    val POOL = Crypto.programAddress(listOf("pool".toByteArray()), ID)
    val EVENT_AUTHORITY = Crypto.programAddress(listOf("__event_authority".toByteArray()), ID)
    /** Anchor's discriminator of `shared_accounts_route`. */
    val ROUTE = Crypto.sha256("global:shared_accounts_route".toByteArray()).copyOf(8)

    fun run(x: Executor) {
        val d = x.data
        if (d.size < 8 + 1 + 4 + 19 || !d.copyOf(8).contentEquals(ROUTE)) throw InstructionFailed("invalid instruction data")
        x.requireSigner(2)
        if (x.key(1) != POOL) throw InstructionFailed("Provided seeds do not result in a valid address")
        val tail = d.size - 19
        move(x, 3, 4, x.key(2), Le.u64(d, tail))
        move(x, 5, 6, POOL, Le.u64(d, tail + 8))
    }

    /** Moves [amount] from token account [from], owned by [owner], to [to]; a wrapped-SOL account's lamports go with it. */
    private fun move(x: Executor, from: Int, to: Int, owner: String, amount: Long) {
        val source = x.run.write(x.at(from))
        val destination = x.run.write(x.at(to))
        if (source.owner !in Programs.TOKENS || destination.owner != source.owner || !Token.isAccount(source.data) || !Token.isAccount(destination.data)) {
            throw InstructionFailed("invalid account data for instruction")
        }
        if (!Token.mintOf(source.data).contentEquals(Token.mintOf(destination.data))) throw InstructionFailed.custom(Executor.TOKEN_MINT_MISMATCH)
        if (!Token.owner(source.data).contentEquals(Base58.decode(owner))) throw InstructionFailed.custom(Executor.TOKEN_OWNER_MISMATCH)
        if (amount < 0 || Token.amount(source.data) < amount) throw InstructionFailed.custom(Executor.TOKEN_INSUFFICIENT_FUNDS)
        Le.putU64(source.data, 64, Token.amount(source.data) - amount)
        Le.putU64(destination.data, 64, Token.amount(destination.data) + amount)
        if (Base58.encode(Token.mintOf(source.data)) == Programs.WSOL_MINT) {
            source.lamports -= amount
            destination.lamports += amount
        }
    }
}

/** The token program's instructions for wrapped SOL that the swaps use: SyncNative and CloseAccount. */
object WrappedSol {
    const val CLOSE_ACCOUNT = 9
    const val SYNC_NATIVE = 17

    /** Runs [x] when it is one of these; false leaves it to the other token instructions. */
    fun run(x: Executor): Boolean {
        when (x.data.singleOrNull()?.toInt()) {
            SYNC_NATIVE -> {
                val account = wrapped(x, 0)
                Le.putU64(account.data, 64, account.lamports - x.run.rentExempt(account.data.size))
            }
            CLOSE_ACCOUNT -> {
                val account = x.run.write(x.at(0))
                if (account.owner !in Programs.TOKENS || !Token.isAccount(account.data)) throw InstructionFailed("invalid account data for instruction")
                if (!Token.owner(account.data).contentEquals(Base58.decode(x.key(2)))) throw InstructionFailed.custom(Executor.TOKEN_OWNER_MISMATCH)
                x.requireSigner(2)
                if (Base58.encode(Token.mintOf(account.data)) != Programs.WSOL_MINT && Token.amount(account.data) != 0L) {
                    throw InstructionFailed.custom(NON_NATIVE_HAS_BALANCE)
                }
                val lamports = account.lamports
                account.lamports = 0
                account.data = ByteArray(0)
                account.owner = Programs.SYSTEM
                x.run.write(x.at(1)).let { it.lamports = Math.addExact(it.lamports, lamports) }
            }
            else -> return false
        }
        return true
    }

    private fun wrapped(x: Executor, n: Int): Account {
        val account = x.run.write(x.at(n))
        if (account.owner !in Programs.TOKENS || !Token.isAccount(account.data) || Base58.encode(Token.mintOf(account.data)) != Programs.WSOL_MINT) {
            throw InstructionFailed.custom(NOT_NATIVE)
        }
        return account
    }

    private const val NON_NATIVE_HAS_BALANCE = 0xb
    private const val NOT_NATIVE = 0x13
}
