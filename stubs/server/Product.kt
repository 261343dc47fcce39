// Stand-in servers (stubs/server): the product's on-chain side as stubs/FORMATS.md fixes it ("Product
// accounts, programs and transactions"): the devnet program ids, the addresses and account layouts,
// the chain's starting state (configs, BONN mint, curve), and the vault program's six instructions,
// which the stand-in ledger runs.
package stubs.server

object Product {
    const val VAULT = "G7e2Unnkgs9beGUoAprjmUTKktcVLeGSp4sJySHL4jZ3"
    const val CURVE = "GghGHNn5oK7qfvyRZ4zxaoRMTidHuHFs8Mrxtik4EZFq"
    const val SAS = "22zoJMtdu4tQc2PzL74ZUT7FrwgB1Udec8DdW4yw4BdG"
    const val BONN_MINT = "CMzqSZMKFx4temNg6zr6JgEtUHfD7c8ThuMyAfxDASWw"
    const val BONN_DECIMALS = 6

    // The starting configuration this chain is deployed with.
    const val PASS_VALIDITY_SECONDS = 365 * 86_400L
    const val FAST_ROTATION_DELAY_SECONDS = 3 * 86_400L
    const val JURY_MAX_AGE_SECONDS = 30 * 86_400L
    const val WITHDRAWAL_MINIMUM = 1_000_000L
    const val WITHDRAWAL_FEE = 100_000L
    /** What the platform charges in BONN base units to renew a pass (cosign), paid to the community fee account. */
    const val RENEWAL_FEE = 5_000_000L

    // Vault program errors (Anchor-style numbers); 6104 = 0x17d8 is the one the app reads (swap/PurseLock.kt).
    const val NOT_THE_VERIFICATION_AUTHORITY = 6000
    const val NOT_AN_AUTHORITY = 6001
    const val IDENTITY_EXISTS = 6002
    const val BELOW_MINIMUM = 6003
    const val ROTATION_NOT_DUE = 6004
    const val ROTATION_PENDING = 6104

    private const val KIND_CARD: Byte = 1
    private const val KIND_KEY_LINK: Byte = 2
    private const val KIND_REPUTATION: Byte = 3
    private const val KIND_VERIFICATION_CONFIG: Byte = 4
    private const val KIND_ECONOMICS_CONFIG: Byte = 5
    private const val KIND_CURVE: Byte = 1
    private const val SAS_ATTESTATION: Byte = 2

    private fun pda(program: String, vararg seeds: Any): String =
        Crypto.programAddress(seeds.map { if (it is String) it.toByteArray() else it as ByteArray }, program)

    private fun k(address: String) = Base58.decode(address)

    fun identityAddress(authority: String) = pda(VAULT, "identity", k(authority))
    fun keyLinkAddress(key: String) = pda(VAULT, "key_link", k(key))
    fun reputationAddress(identity: String) = pda(VAULT, "reputation", k(identity))
    val communityVault = pda(VAULT, "community_vault")
    val economicsConfig = pda(VAULT, "economics_config")
    val verificationConfig = pda(VAULT, "verification_config")
    val curveState = pda(CURVE, "curve")
    val credential = pda(SAS, "credential", k(communityVault), "verified")
    val schema = pda(SAS, "schema", k(credential), "verified", byteArrayOf(1))
    fun passAddress(identity: String) = pda(SAS, "attestation", k(credential), k(schema), k(identity))
    fun purse(identity: String) = Token.associatedAddress(identity, BONN_MINT, Programs.TOKEN)
    val communityFeeAccount get() = Token.associatedAddress(communityVault, BONN_MINT, Programs.TOKEN)

    /**
     * Gives the host machine's wall clock in whole seconds, where a program running on Solana
     * reads the time from the Clock sysvar's unix_timestamp; every time check in this file uses
     * it: pass start and expiry in issuePass and register, the rotation delay in startRotation,
     * and the due check in finalizeRotation.
     */
    fun now() = System.currentTimeMillis() / 1000

    /** An identity card as the vault program keeps it. */
    class Card(var authority: String, val extras: MutableList<String>, var pending: Pending?) {
        class Pending(val target: String, val effectiveAt: Long, val tier: Int)

        fun authorities() = listOf(authority) + extras

        fun bytes(): ByteArray {
            val d = ByteArray(80 + 32 * extras.size)
            d[0] = KIND_CARD
            d[1] = 1
            k(authority).copyInto(d, 2)
            pending?.let {
                d[34] = 1
                k(it.target).copyInto(d, 35)
                Le.putU64(d, 67, it.effectiveAt)
                d[75] = it.tier.toByte()
            }
            Le.putU32(d, 76, extras.size.toLong())
            extras.forEachIndexed { i, e -> k(e).copyInto(d, 80 + 32 * i) }
            return d
        }

        companion object {
            fun read(a: Account?): Card? {
                val d = a?.takeIf { it.owner == VAULT }?.data?.takeIf { it.size >= 80 && it[0] == KIND_CARD } ?: return null
                val n = Le.u32(d, 76).toInt()
                if (d.size < 80 + 32 * n) return null
                val key = { at: Int -> Base58.encode(d.copyOfRange(at, at + 32)) }
                val pending = if (d[34] == 1.toByte()) Pending(key(35), Le.u64(d, 67), d[75].toInt()) else null
                return Card(key(2), MutableList(n) { key(80 + 32 * it) }, pending)
            }
        }
    }

    fun keyLink(key: String, identity: String?) = ByteArray(65).also {
        it[0] = KIND_KEY_LINK
        k(key).copyInto(it, 1)
        identity?.let { id -> k(id).copyInto(it, 33) }
    }

    /** The verified pass: a SAS attestation whose data is `verified_at ‖ unique_human`. */
    fun pass(identity: String, signer: String, verifiedAt: Long, expiry: Long): ByteArray {
        val d = ByteArray(101 + 9 + 72)
        d[0] = SAS_ATTESTATION
        k(identity).copyInto(d, 1)
        k(credential).copyInto(d, 33)
        k(schema).copyInto(d, 65)
        Le.putU32(d, 97, 9)
        Le.putU64(d, 101, verifiedAt)
        d[109] = 1
        k(signer).copyInto(d, 110)
        Le.putU64(d, 142, expiry)
        return d
    }

    class VerificationConfig(val sas: String, val schema: String, val authority: String, val validity: Long, val fastDelay: Long)

    fun readVerificationConfig(a: Account?): VerificationConfig? {
        val d = a?.takeIf { it.owner == VAULT }?.data?.takeIf { it.size >= 121 && it[0] == KIND_VERIFICATION_CONFIG } ?: return null
        val key = { at: Int -> Base58.encode(d.copyOfRange(at, at + 32)) }
        return VerificationConfig(key(1), key(33), key(65), Le.u64(d, 97), Le.u64(d, 105))
    }

    /** The accounts this chain starts with, the verification authority being [authority]. */
    fun genesis(ledger: Ledger, authority: String) {
        ledger.createMint(BONN_MINT, BONN_DECIMALS, Programs.TOKEN)
        ledger.mintTo(BONN_MINT, communityVault, 0)
        val config = ByteArray(121).also {
            it[0] = KIND_VERIFICATION_CONFIG
            k(SAS).copyInto(it, 1)
            k(schema).copyInto(it, 33)
            k(authority).copyInto(it, 65)
            Le.putU64(it, 97, PASS_VALIDITY_SECONDS)
            Le.putU64(it, 105, FAST_ROTATION_DELAY_SECONDS)
            Le.putU64(it, 113, JURY_MAX_AGE_SECONDS)
        }
        val economics = ByteArray(17).also {
            it[0] = KIND_ECONOMICS_CONFIG
            Le.putU64(it, 1, WITHDRAWAL_MINIMUM)
            Le.putU64(it, 9, WITHDRAWAL_FEE)
        }
        // A curve still trading: 30 SOL virtual against 1.073 billion BONN, graduating at 85 SOL, 1% fee.
        val curve = ByteArray(76).also {
            it[0] = KIND_CURVE
            k(BONN_MINT).copyInto(it, 2)
            Le.putU64(it, 34, 30_000_000_000L)
            Le.putU64(it, 50, 1_073_000_000_000_000L)
            Le.putU64(it, 58, 1_073_000_000_000_000L)
            Le.putU64(it, 66, 85_000_000_000L)
            it[74] = 100
        }
        for ((address, owner, data) in listOf(Triple(verificationConfig, VAULT, config), Triple(economicsConfig, VAULT, economics), Triple(curveState, CURVE, curve))) {
            ledger.put(address, Account(ledger.rentExempt(data.size), owner, data))
        }
    }

    /** The reputation account the jury's rounds leave for [identity], at [score], for a set-up. */
    fun reputation(ledger: Ledger, identity: String, score: Int) {
        val data = ByteArray(46).also {
            it[0] = KIND_REPUTATION
            it[1] = 1
            k(identity).copyInto(it, 2)
            Le.putU32(it, 34, score.toLong())
        }
        ledger.put(reputationAddress(identity), Account(ledger.rentExempt(data.size), VAULT, data))
    }

    /**
     * What IssuePass with `creates_identity = 1` leaves, for a set-up: a card, its key link and a pass
     * that ends [passSeconds] from now (lapsed when not positive).
     */
    fun register(ledger: Ledger, authority: String, verifier: String, passSeconds: Long = PASS_VALIDITY_SECONDS): String {
        val identity = identityAddress(authority)
        require(ledger.account(identity) == null) { "$authority already has an identity" }
        val now = now()
        for ((address, owner, data) in listOf(
            Triple(identity, VAULT, Card(authority, mutableListOf(), null).bytes()),
            Triple(keyLinkAddress(authority), VAULT, keyLink(authority, identity)),
            Triple(passAddress(identity), SAS, pass(identity, verifier, now + minOf(passSeconds, 0) - 1, now + passSeconds)),
        )) ledger.put(address, Account(ledger.rentExempt(data.size), owner, data))
        return identity
    }
}

/** The vault program's instructions (stubs/FORMATS.md, "Vault instructions"). */
class VaultProgram(private val x: Executor) {
    private val data = x.data

    private fun fail(code: Int): Nothing = throw InstructionFailed.custom(code)
    private fun expect(n: Int, address: String) {
        if (x.key(n) != address) throw InstructionFailed("Provided seeds do not result in a valid address")
    }
    private fun card(n: Int): Product.Card = Product.Card.read(x.run.get(x.at(n))) ?: throw InstructionFailed("invalid account data for instruction")
    private fun saveCard(n: Int, card: Product.Card) = x.store(n, Product.VAULT, card.bytes())
    private fun config(n: Int): Product.VerificationConfig {
        expect(n, Product.verificationConfig)
        return Product.readVerificationConfig(x.run.get(x.at(n))) ?: throw InstructionFailed("invalid account data for instruction")
    }
    private fun signers(vararg n: Int) = n.forEach { x.requireSigner(it) }

    fun run() {
        when (data.firstOrNull()?.toInt()) {
            1 -> issuePass()
            2 -> startRotation()
            3 -> { signers(0, 1); val c = card(2); if (x.key(1) !in c.authorities()) fail(Product.NOT_AN_AUTHORITY); c.pending = null; saveCard(2, c) }
            4 -> withdraw()
            5 -> linkKey()
            6 -> finalizeRotation()
            else -> throw InstructionFailed("invalid instruction data")
        }
    }

    private fun issuePass() {
        if (data.size != 2 || data[1] !in 0..1) throw InstructionFailed("invalid instruction data")
        signers(0, 1, 2)
        val config = config(5)
        if (x.key(1) != config.authority) fail(Product.NOT_THE_VERIFICATION_AUTHORITY)
        expect(6, Product.communityVault); expect(7, Product.credential); expect(8, config.schema); expect(10, config.sas)
        val authority = x.key(2)
        val identity = x.key(3)
        expect(9, Product.passAddress(identity))
        if (data[1] == 1.toByte()) {
            expect(3, Product.identityAddress(authority))
            expect(4, Product.keyLinkAddress(authority))
            if (x.run.get(x.at(3))?.data?.isNotEmpty() == true) fail(Product.IDENTITY_EXISTS)
            saveCard(3, Product.Card(authority, mutableListOf(), null))
            x.store(4, Product.VAULT, Product.keyLink(authority, identity))
        } else if (authority !in card(3).authorities()) {
            fail(Product.NOT_AN_AUTHORITY)
        }
        val now = Product.now()
        x.store(9, Product.SAS, Product.pass(identity, config.authority, now, now + config.validity))
    }

    private fun startRotation() {
        if (data.size != 2) throw InstructionFailed("invalid instruction data")
        if (data[1] != 0.toByte()) throw InstructionFailed("invalid instruction data")
        signers(0, 1, 2)
        val config = config(4)
        if (x.key(1) != config.authority) fail(Product.NOT_THE_VERIFICATION_AUTHORITY)
        val c = card(3)
        c.pending = Product.Card.Pending(x.key(2), Product.now() + config.fastDelay, 0)
        saveCard(3, c)
    }

    private fun withdraw() {
        if (data.size != 9) throw InstructionFailed("invalid instruction data")
        val amount = Le.u64(data, 1)
        signers(0, 1)
        val c = card(2)
        if (x.key(1) !in c.authorities()) fail(Product.NOT_AN_AUTHORITY)
        if (c.pending != null) fail(Product.ROTATION_PENDING)
        val identity = x.key(2)
        val destination = x.key(4)
        expect(3, Product.purse(identity)); expect(5, Token.associatedAddress(destination, Product.BONN_MINT, Programs.TOKEN))
        expect(6, Product.BONN_MINT); expect(7, Product.economicsConfig); expect(8, Product.communityVault)
        expect(9, Product.communityFeeAccount); expect(10, Programs.TOKEN)
        val terms = x.run.get(x.at(7))?.data ?: throw InstructionFailed("invalid account data for instruction")
        val fee = Le.u64(terms, 9)
        if (amount < 0 || amount < Le.u64(terms, 1) || amount < fee) fail(Product.BELOW_MINIMUM)
        for ((n, owner) in listOf(5 to destination, 9 to Product.communityVault)) {
            if (x.run.get(x.at(n)) == null) x.store(n, Programs.TOKEN, Token.account(Product.BONN_MINT, owner, Programs.TOKEN))
        }
        val purse = x.run.write(x.at(3)).data
        if (!Token.isAccount(purse) || Token.amount(purse) < amount) throw InstructionFailed.custom(Executor.TOKEN_INSUFFICIENT_FUNDS)
        Le.putU64(purse, 64, Token.amount(purse) - amount)
        x.run.write(x.at(5)).data.let { Le.putU64(it, 64, Token.amount(it) + amount - fee) }
        x.run.write(x.at(9)).data.let { Le.putU64(it, 64, Token.amount(it) + fee) }
    }

    private fun linkKey() {
        signers(0, 1, 3)
        val c = card(2)
        if (x.key(1) != c.authority) fail(Product.NOT_AN_AUTHORITY)
        val key = x.key(3)
        expect(4, Product.keyLinkAddress(key))
        val link = x.run.get(x.at(4))?.data
        if (link != null && link.size == 65 && link.copyOfRange(33, 65).any { it != 0.toByte() }) fail(Product.IDENTITY_EXISTS)
        if (key !in c.authorities()) c.extras += key
        saveCard(2, c)
        x.store(4, Product.VAULT, Product.keyLink(key, x.key(2)))
    }

    private fun finalizeRotation() {
        val c = card(1)
        val pending = c.pending
        if (pending == null || pending.effectiveAt > Product.now()) fail(Product.ROTATION_NOT_DUE)
        expect(2, Product.keyLinkAddress(c.authority)); expect(3, Product.keyLinkAddress(pending.target))
        x.store(2, Product.VAULT, Product.keyLink(c.authority, null))
        c.authority = pending.target
        c.extras.remove(pending.target)
        c.pending = null
        saveCard(1, c)
        x.store(3, Product.VAULT, Product.keyLink(pending.target, x.key(1)))
    }
}
