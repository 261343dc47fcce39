// Stand-in servers (stubs/server): a small in-memory Solana ledger behind the stand-in JSON-RPC. It checks
// each transaction's signatures, blockhash and fee, then runs its instructions against copies of the
// accounts and keeps them only when every instruction succeeds (as a node's preflight does): System
// transfers, SPL Token and Token-2022 (Transfer, TransferChecked), associated
// token account creation, Memo, compute-budget settings, and the product programs of stubs/FORMATS.md.
package stubs.server

/** One account: what a node stores at an address. */
class Account(var lamports: Long, var owner: String, var data: ByteArray) {
    fun copy() = Account(lamports, owner, data.copyOf())
}

/** A transaction the node refuses; [message] is the node's own wording, [code] the JSON-RPC code. */
class Refused(message: String, val code: Int = PREFLIGHT_FAILURE) : Exception(message) {
    companion object {
        const val PREFLIGHT_FAILURE = -32002
        const val SIGNATURE_FAILURE = -32003
        const val INVALID_PARAMS = -32602
    }
}

/** An instruction that fails, worded as Solana's `InstructionError`. */
class InstructionFailed(message: String) : Exception(message) {
    companion object {
        fun custom(code: Int) = InstructionFailed("custom program error: 0x${Integer.toHexString(code)}")
    }
}

class Ledger {
    private val accounts = HashMap<String, Account>()
    private val recentBlockhashes = ArrayDeque<String>()
    private val landed = HashMap<String, Long>()

    var slot = 1L
        private set

    init {
        newBlock()
    }

    private fun newBlock() {
        recentBlockhashes.addLast(Base58.encode(Crypto.randomBytes(32)))
        if (recentBlockhashes.size > MAX_AGE) recentBlockhashes.removeFirst()
    }

    @Synchronized fun account(address: String): Account? = accounts[address]?.copy()

    @Synchronized fun balance(address: String): Long = accounts[address]?.lamports ?: 0

    /** The token accounts of [program] whose owner field is [owner]. */
    @Synchronized
    fun tokenAccountsOf(owner: String, program: String): List<Pair<String, Account>> {
        val ownerBytes = Base58.decode(owner)
        return accounts.filter { (_, a) ->
            a.owner == program && Token.isAccount(a.data) && Token.owner(a.data).contentEquals(ownerBytes)
        }.map { (k, a) -> k to a.copy() }.sortedBy { it.first }
    }

    @Synchronized fun latestBlockhash(): String = recentBlockhashes.last()

    @Synchronized fun blockhashValid(blockhash: String): Boolean = blockhash in recentBlockhashes

    /** Slot a signature landed in, or null. */
    @Synchronized fun landedAt(signature: String): Long? = landed[signature]

    /** The rent-exempt minimum of an account of [length] data bytes (the default rent). */
    fun rentExempt(length: Int): Long = (ACCOUNT_OVERHEAD + length) * LAMPORTS_PER_BYTE_YEAR * 2

    /** The fee of [message], or null when its blockhash is not a recent one (as a node answers). */
    @Synchronized
    fun fee(message: Message): Long? = if (blockhashValid(message.blockhash)) feeOf(message) else null

    private fun feeOf(message: Message): Long {
        var limit: Long? = null
        var price = 0L
        message.instructions.filter { message.staticKeys.getOrNull(it.programIndex) == Programs.COMPUTE_BUDGET }.forEach {
            when (it.data.firstOrNull()?.toInt()) {
                2 -> if (it.data.size == 5) limit = Le.u32(it.data, 1)
                3 -> if (it.data.size == 9) price = Le.u64(it.data, 1)
            }
        }
        val units = limit ?: minOf(MAX_UNITS, DEFAULT_UNITS * message.instructions.count {
            message.staticKeys.getOrNull(it.programIndex) != Programs.COMPUTE_BUDGET
        })
        val priority = java.math.BigInteger.valueOf(price).multiply(java.math.BigInteger.valueOf(units))
            .add(java.math.BigInteger.valueOf(999_999)).divide(java.math.BigInteger.valueOf(1_000_000)).toLong()
        return SIGNATURE_FEE * message.requiredSignatures + priority
    }

    /** Checks and runs [bytes], a signed transaction; returns its first signature in base58. */
    @Synchronized
    fun submit(bytes: ByteArray): String {
        val tx = try {
            Transaction.parse(bytes)
        } catch (e: IllegalArgumentException) {
            throw Refused("invalid transaction: ${e.message}", Refused.INVALID_PARAMS)
        }
        val message = tx.message
        if (message.requiredSignatures == 0 || tx.signatures.size != message.requiredSignatures) {
            throw Refused("invalid transaction: it carries ${tx.signatures.size} signatures for ${message.requiredSignatures} signers", Refused.INVALID_PARAMS)
        }
        for (i in tx.signatures.indices) {
            if (!Crypto.verify(Base58.decode(message.staticKeys[i]), message.bytes, tx.signatures[i])) {
                throw Refused("Transaction signature verification failure", Refused.SIGNATURE_FAILURE)
            }
        }
        val signature = Base58.encode(tx.signatures[0])
        fun fail(reason: String): Nothing = throw Refused("Transaction simulation failed: $reason")
        if (signature in landed) fail("This transaction has already been processed")
        if (!blockhashValid(message.blockhash)) fail("Blockhash not found")
        val run = Run(message, resolveKeys(message, ::fail))
        val payer = run.get(0) ?: fail("Attempt to debit an account but found no record of a prior credit.")
        val fee = feeOf(message)
        if (!message.staticWritable(0) || payer.owner != Programs.SYSTEM || payer.lamports < fee) fail("Insufficient funds for fee")
        payer.lamports -= fee
        message.instructions.forEachIndexed { i, ix ->
            try {
                run.execute(ix)
            } catch (e: InstructionFailed) {
                fail("Error processing Instruction $i: ${e.message}")
            } catch (e: IndexOutOfBoundsException) {
                fail("Error processing Instruction $i: insufficient account keys for instruction")
            }
        }
        run.checkRent(::fail)
        run.commit()
        landed[signature] = slot++
        newBlock()
        return signature
    }

    /** The static keys followed by the keys a v0 message loads from lookup tables, writable ones first. */
    private fun resolveKeys(message: Message, fail: (String) -> Nothing): List<Pair<String, Boolean>> {
        val keys = message.staticKeys.mapIndexed { i, k -> k to message.staticWritable(i) }.toMutableList()
        val tables = message.lookups.map { lookup ->
            val table = accounts[lookup.table]?.takeIf { it.owner == Programs.LOOKUP_TABLE }
                ?: fail("Transaction loads an address table account that doesn't exist")
            lookup to (LOOKUP_TABLE_META until table.data.size step 32).map { Base58.encode(table.data.copyOfRange(it, it + 32)) }
        }
        for (writable in listOf(true, false)) {
            for ((lookup, entries) in tables) {
                for (index in if (writable) lookup.writable else lookup.readonly) {
                    keys += (entries.getOrNull(index) ?: fail("Transaction address table lookup uses an invalid index")) to writable
                }
            }
        }
        if (keys.map { it.first }.toSet().size != keys.size) fail("Account loaded twice")
        for (ix in message.instructions) {
            val program = keys.getOrNull(ix.programIndex)?.first ?: fail("Transaction contained an invalid account reference")
            if (ix.accounts.any { it >= keys.size }) fail("Transaction contained an invalid account reference")
            if (program !in Executor.PROGRAMS) fail("Attempt to load a program that does not exist")
        }
        return keys
    }

    /** One transaction's work: copies of the accounts it touches, kept only by [commit]. */
    inner class Run(val message: Message, val keys: List<Pair<String, Boolean>>) {
        private val touched = HashMap<String, Account>()
        private val before = HashMap<String, Account?>()

        fun address(index: Int): String = keys[index].first

        fun get(index: Int): Account? = get(address(index))

        fun get(address: String): Account? = touched[address] ?: accounts[address]?.copy()?.also {
            before.putIfAbsent(address, it.copy())
            touched[address] = it
        }

        /** The account at [index] to change; made empty when missing; refused when read-only. */
        fun write(index: Int): Account {
            if (!keys[index].second) throw InstructionFailed("instruction modified data of a read-only account")
            return get(index) ?: Account(0, Programs.SYSTEM, ByteArray(0)).also {
                before.putIfAbsent(address(index), null)
                touched[address(index)] = it
            }
        }

        fun signer(index: Int): Boolean = index < message.requiredSignatures

        fun rentExempt(length: Int): Long = this@Ledger.rentExempt(length)

        fun execute(ix: CompiledInstruction) = Executor(this, ix).run()

        /** No account may be left holding some lamports but less than rent exemption, unless it did already. */
        fun checkRent(fail: (String) -> Nothing) {
            for ((address, after) in touched) {
                if (after.lamports == 0L || after.lamports >= rentExempt(after.data.size)) continue
                val was = before[address]
                if (was != null && was.lamports > 0 && was.lamports < rentExempt(was.data.size)) continue
                fail("Transaction results in an account (${keys.indexOfFirst { it.first == address }}) with insufficient funds for rent")
            }
        }

        fun commit() {
            for ((address, account) in touched) {
                if (account.lamports == 0L) accounts.remove(address) else accounts[address] = account
            }
        }
    }

    // Set-up: what a test or a run asks for through StandIns, applied as a faucet or a mint authority would.

    /** Adds [lamports] to [address], as an airdrop does. */
    @Synchronized
    fun fund(address: String, lamports: Long): Long {
        val account = accounts.getOrPut(address) { Account(0, Programs.SYSTEM, ByteArray(0)) }
        account.lamports = Math.addExact(account.lamports, lamports)
        return account.lamports
    }

    /** Makes a mint of [program] at [address] with no supply. */
    @Synchronized
    fun createMint(address: String, decimals: Int, program: String) {
        require(program in Programs.TOKENS) { "$program is not a token program" }
        accounts[address] = Account(rentExempt(Token.MINT_SIZE), program, Token.mint(decimals))
    }

    /** Mints [amount] of [mint] into [owner]'s associated token account, made when missing; returns its address. */
    @Synchronized
    fun mintTo(mint: String, owner: String, amount: Long): String {
        val mintAccount = accounts[mint]?.takeIf { it.owner in Programs.TOKENS && it.data.size >= Token.MINT_SIZE }
            ?: throw IllegalArgumentException("$mint is not a mint")
        val address = Token.associatedAddress(owner, mint, mintAccount.owner)
        val account = accounts.getOrPut(address) {
            val data = Token.account(mint, owner, mintAccount.owner)
            Account(rentExempt(data.size), mintAccount.owner, data)
        }
        Le.putU64(account.data, 64, Math.addExact(Le.u64(account.data, 64), amount))
        Le.putU64(mintAccount.data, 36, Math.addExact(Le.u64(mintAccount.data, 36), amount))
        return address
    }

    /** Stores [account] at [address] as it is (program-owned state that a set-up writes). */
    @Synchronized
    fun put(address: String, account: Account) {
        accounts[address] = account
    }

    companion object {
        const val SIGNATURE_FEE = 5000L
        const val MAX_AGE = 150
        const val ACCOUNT_OVERHEAD = 128L
        const val LAMPORTS_PER_BYTE_YEAR = 3480L
        const val DEFAULT_UNITS = 200_000L
        const val MAX_UNITS = 1_400_000L
        const val LOOKUP_TABLE_META = 56
    }
}
