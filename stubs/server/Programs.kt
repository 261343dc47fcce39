// Stand-in servers (stubs/server): the on-chain programs of the stand-in ledger, as far as the app's
// transactions use them: System transfer, SPL Token transfers (both token programs the app names),
// associated token accounts, Memo, compute-budget settings, and the product programs of stubs/FORMATS.md.
package stubs.server

object Programs {
    const val SYSTEM = "11111111111111111111111111111111"
    const val TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
    const val TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
    /**
     * The second token program id as the app asks for it. It is not base58 (it has
     * an 'l'), so no account can be owned by it and no transaction can name it: lists for it are empty.
     */
    const val TOKEN_OTHER = "ToluujTaKYuMpO6EJrdrFE2WTAKK2MJpXrMRQdGtcTn"
    const val ASSOCIATED_TOKEN = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"
    const val MEMO = "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr"
    const val MEMO_V1 = "Memo1UhkJRfHyvLMcVucJwxXeuD728EqVDDwQDxFMNo"
    const val COMPUTE_BUDGET = "ComputeBudget111111111111111111111111111111"
    const val LOOKUP_TABLE = "AddressLookupTab1e1111111111111111111111111"
    const val TOKEN_METADATA = "metaqbxxUerdq28cj1RbAWkYQm3ybzjb6a8bt518x1s"
    const val WSOL_MINT = "So11111111111111111111111111111111111111112"
    val TOKENS = setOf(TOKEN, TOKEN_2022)
}

/** SPL Token account and mint layouts, and associated token addresses. */
object Token {
    const val ACCOUNT_SIZE = 165
    const val MINT_SIZE = 82

    /** A Token-2022 account carries its type byte and the ImmutableOwner extension after the base layout. */
    private const val ACCOUNT_TYPE_ACCOUNT: Byte = 2
    private const val IMMUTABLE_OWNER = 7L

    fun isAccount(data: ByteArray) =
        data.size == ACCOUNT_SIZE || (data.size > ACCOUNT_SIZE && data[ACCOUNT_SIZE] == ACCOUNT_TYPE_ACCOUNT)

    fun isMint(data: ByteArray) = data.size >= MINT_SIZE && data[45] == 1.toByte() && !isAccount(data)

    fun mintOf(data: ByteArray) = data.copyOfRange(0, 32)
    fun owner(data: ByteArray) = data.copyOfRange(32, 64)
    fun amount(data: ByteArray) = Le.u64(data, 64)
    fun decimals(mint: ByteArray) = mint[44].toInt() and 0xff
    fun supply(mint: ByteArray) = Le.u64(mint, 36)

    /** An initialized mint with no authority and no supply. */
    fun mint(decimals: Int) = ByteArray(MINT_SIZE).also {
        it[44] = decimals.toByte()
        it[45] = 1
    }

    /** An initialized, empty token account of [program], as the associated token program makes it. */
    fun account(mint: String, owner: String, program: String): ByteArray {
        val data = ByteArray(if (program == Programs.TOKEN) ACCOUNT_SIZE else ACCOUNT_SIZE + 5)
        Base58.decode(mint).copyInto(data, 0)
        Base58.decode(owner).copyInto(data, 32)
        data[108] = 1
        if (program != Programs.TOKEN) {
            data[ACCOUNT_SIZE] = ACCOUNT_TYPE_ACCOUNT
            data[ACCOUNT_SIZE + 1] = IMMUTABLE_OWNER.toByte()
        }
        return data
    }

    fun associatedAddress(owner: String, mint: String, program: String): String =
        Crypto.programAddress(listOf(Base58.decode(owner), Base58.decode(program), Base58.decode(mint)), Programs.ASSOCIATED_TOKEN)
}

/** Runs one instruction of a transaction against the transaction's working copies. */
class Executor(val run: Ledger.Run, private val ix: CompiledInstruction) {
    val data = ix.data
    private val program = run.address(ix.programIndex)

    /** The message index of the instruction's [n]th account. */
    fun at(n: Int): Int = ix.accounts[n]
    fun key(n: Int): String = run.address(at(n))
    fun requireSigner(n: Int) {
        if (!run.signer(at(n))) throw InstructionFailed("missing required signature for instruction")
    }

    /** Writes [bytes] into the [n]th account for [owner], the payer (account 0) topping it up to rent exemption. */
    fun store(n: Int, owner: String, bytes: ByteArray) {
        val target = run.write(at(n))
        val needed = maxOf(0L, run.rentExempt(bytes.size) - target.lamports)
        val payer = run.write(at(0))
        if (payer.lamports < needed) throw InstructionFailed.custom(SYSTEM_RESULT_WITH_NEGATIVE_LAMPORTS)
        payer.lamports -= needed
        target.lamports += needed
        target.owner = owner
        target.data = bytes
    }

    fun run() {
        when (program) {
            Programs.SYSTEM -> system()
            in Programs.TOKENS -> if (!WrappedSol.run(this)) token()
            Programs.ASSOCIATED_TOKEN -> associatedTokenAccount()
            Programs.MEMO, Programs.MEMO_V1 -> memo()
            Product.VAULT -> VaultProgram(this).run()
            SwapProgram.ID -> SwapProgram.run(this)
            Programs.COMPUTE_BUDGET -> if (data.isEmpty() || data[0] !in 0..4) throw InstructionFailed("invalid instruction data")
        }
    }

    private fun system() {
        if (data.size != 12 || Le.u32(data, 0) != SYSTEM_TRANSFER) throw InstructionFailed("invalid instruction data")
        val lamports = Le.u64(data, 4)
        requireSigner(0)
        val from = run.write(at(0))
        if (from.owner != Programs.SYSTEM || from.data.isNotEmpty()) throw InstructionFailed("invalid program argument")
        // A u64 past Long.MAX_VALUE reads negative here, and no account holds that much.
        if (lamports < 0 || from.lamports < lamports) throw InstructionFailed.custom(SYSTEM_RESULT_WITH_NEGATIVE_LAMPORTS)
        from.lamports -= lamports
        val to = run.write(at(1))
        to.lamports = Math.addExact(to.lamports, lamports)
    }

    private fun token() {
        val checked = when (data.firstOrNull()?.toInt()) {
            TOKEN_TRANSFER -> false.also { if (data.size != 9) throw InstructionFailed("invalid instruction data") }
            TOKEN_TRANSFER_CHECKED -> true.also { if (data.size != 10) throw InstructionFailed("invalid instruction data") }
            else -> throw InstructionFailed("invalid instruction data")
        }
        val amount = Le.u64(data, 1)
        val (sourceAt, destAt, authorityAt) = if (checked) Triple(0, 2, 3) else Triple(0, 1, 2)
        val source = tokenAccount(sourceAt)
        val dest = tokenAccount(destAt)
        if (!Token.mintOf(source.data).contentEquals(Token.mintOf(dest.data))) throw InstructionFailed.custom(TOKEN_MINT_MISMATCH)
        if (checked) {
            val mint = run.get(at(1))
            if (mint == null || mint.owner != program || !Token.isMint(mint.data)) throw InstructionFailed("invalid account data for instruction")
            if (!Token.mintOf(source.data).contentEquals(Base58.decode(key(1)))) throw InstructionFailed.custom(TOKEN_MINT_MISMATCH)
            if (Token.decimals(mint.data) != (data[9].toInt() and 0xff)) throw InstructionFailed.custom(TOKEN_DECIMALS_MISMATCH)
        }
        if (!Token.owner(source.data).contentEquals(Base58.decode(key(authorityAt)))) throw InstructionFailed.custom(TOKEN_OWNER_MISMATCH)
        requireSigner(authorityAt)
        if (source.data[108] == FROZEN || dest.data[108] == FROZEN) throw InstructionFailed.custom(TOKEN_ACCOUNT_FROZEN)
        if (amount < 0 || Token.amount(source.data) < amount) throw InstructionFailed.custom(TOKEN_INSUFFICIENT_FUNDS)
        // Source and destination may be one account: read again after the debit.
        run.write(at(sourceAt)).data.let { Le.putU64(it, 64, Token.amount(it) - amount) }
        run.write(at(destAt)).data.let { Le.putU64(it, 64, Token.amount(it) + amount) }
    }

    private fun tokenAccount(n: Int): Account {
        val account = run.get(at(n))
        if (account == null || account.owner != program) throw InstructionFailed("incorrect program id for instruction")
        if (!Token.isAccount(account.data) || account.data[108] == 0.toByte()) throw InstructionFailed("invalid account data for instruction")
        return account
    }

    private fun associatedTokenAccount() {
        val idempotent = when {
            data.isEmpty() || (data.size == 1 && data[0] == 0.toByte()) -> false
            data.size == 1 && data[0] == 1.toByte() -> true
            else -> throw InstructionFailed("invalid instruction data")
        }
        val owner = key(2)
        val mint = key(3)
        val tokenProgram = key(5)
        if (tokenProgram !in Programs.TOKENS) throw InstructionFailed("incorrect program id for instruction")
        if (key(1) != Token.associatedAddress(owner, mint, tokenProgram)) throw InstructionFailed("Provided seeds do not result in a valid address")
        val existing = run.get(at(1))
        if (existing != null && existing.owner != Programs.SYSTEM) {
            val same = existing.owner == tokenProgram && Token.isAccount(existing.data) &&
                Token.owner(existing.data).contentEquals(Base58.decode(owner))
            if (idempotent && same) return
            throw InstructionFailed.custom(ACCOUNT_ALREADY_IN_USE)
        }
        val mintAccount = run.get(at(3))
        if (mintAccount == null || mintAccount.owner != tokenProgram || !Token.isMint(mintAccount.data)) {
            throw InstructionFailed("incorrect program id for instruction")
        }
        requireSigner(0)
        store(1, tokenProgram, Token.account(mint, owner, tokenProgram))
    }

    private fun memo() {
        val decoder = Charsets.UTF_8.newDecoder()
        if (runCatching { decoder.decode(java.nio.ByteBuffer.wrap(data)) }.isFailure) throw InstructionFailed("invalid instruction data")
        for (n in ix.accounts.indices) requireSigner(n)
    }

    companion object {
        val PROGRAMS = setOf(Programs.SYSTEM, Programs.TOKEN, Programs.TOKEN_2022, Programs.ASSOCIATED_TOKEN,
            Programs.MEMO, Programs.MEMO_V1, Programs.COMPUTE_BUDGET, Product.VAULT, SwapProgram.ID)
        const val SYSTEM_TRANSFER = 2L
        const val ACCOUNT_ALREADY_IN_USE = 0
        const val SYSTEM_RESULT_WITH_NEGATIVE_LAMPORTS = 1
        const val TOKEN_TRANSFER = 3
        const val TOKEN_TRANSFER_CHECKED = 12
        const val TOKEN_INSUFFICIENT_FUNDS = 1
        const val TOKEN_MINT_MISMATCH = 3
        const val TOKEN_OWNER_MISMATCH = 4
        const val TOKEN_ACCOUNT_FROZEN = 0x11
        const val TOKEN_DECIMALS_MISMATCH = 0x12
        const val FROZEN: Byte = 2
    }
}
