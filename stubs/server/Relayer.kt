// Stand-in servers (stubs/server): the platform's relayer, the fee payer of every
// transaction the stand-ins build. It compiles them in the shapes stubs/FORMATS.md fixes ("Vault
// instructions", "Server-built transactions"), signs them with its key and any cosigner's, and leaves
// the wallet's slot empty. Its own routes: its fee-payer quote, the co-signature of a swap from the
// Balance, and the cancel of a pending rotation after a passed check.
package stubs.server

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** An Ed25519 key the stand-ins sign with. */
class Signer(private val pair: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()) {
    val address: String = Base58.encode(Crypto.rawPublicKey(pair.public.encoded))

    fun sign(bytes: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(pair.private); update(bytes); sign() }
}

/** One account of an instruction to compile. */
class Meta(val key: String, val signer: Boolean = false, val writable: Boolean = false)

class Ix(val program: String, val accounts: List<Meta>, val data: ByteArray)

/** Messages (legacy, or v0 without lookup tables) and transactions in the Solana wire format, as a client compiles them. */
object Compose {
    fun message(payer: String, instructions: List<Ix>, blockhash: String, v0: Boolean = false): ByteArray {
        // Per key: whether it signs, whether it is written; the payer first, then by role, in first-seen order.
        val roles = LinkedHashMap<String, BooleanArray>()
        roles[payer] = booleanArrayOf(true, true)
        for (ix in instructions) {
            for (m in ix.accounts) roles.getOrPut(m.key) { BooleanArray(2) }.let { it[0] = it[0] || m.signer; it[1] = it[1] || m.writable }
            roles.getOrPut(ix.program) { BooleanArray(2) }
        }
        val keys = roles.entries.sortedBy { (key, r) ->
            when { key == payer -> 0; r[0] && r[1] -> 1; r[0] -> 2; r[1] -> 3; else -> 4 }
        }.map { it.key }
        val out = ByteArrayOutputStream()
        if (v0) out.write(0x80)
        out.write(roles.values.count { it[0] })
        out.write(roles.values.count { it[0] && !it[1] })
        out.write(roles.values.count { !it[0] && !it[1] })
        out.write(compact(keys.size))
        keys.forEach { out.write(Base58.decode(it)) }
        out.write(Base58.decode(blockhash))
        out.write(compact(instructions.size))
        for (ix in instructions) {
            out.write(keys.indexOf(ix.program))
            out.write(compact(ix.accounts.size))
            ix.accounts.forEach { out.write(keys.indexOf(it.key)) }
            out.write(compact(ix.data.size))
            out.write(ix.data)
        }
        if (v0) out.write(compact(0))
        return out.toByteArray()
    }

    /** [message] with a signature slot per signer: [signers]' signatures, zeros for the others. */
    fun signed(message: ByteArray, signers: List<Signer>): ByteArray {
        val parsed = Message.parse(message)
        val out = ByteArrayOutputStream()
        out.write(compact(parsed.requiredSignatures))
        for (key in parsed.staticKeys.take(parsed.requiredSignatures)) {
            out.write(signers.firstOrNull { it.address == key }?.sign(message) ?: ByteArray(64))
        }
        out.write(message)
        return out.toByteArray()
    }

    fun compact(n: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var rest = n
        do {
            val low = rest and 0x7f
            rest = rest ushr 7
            out.write(if (rest != 0) low or 0x80 else low)
        } while (rest != 0)
        return out.toByteArray()
    }
}

/** The instructions the server builds, account for account as stubs/FORMATS.md lists them. */
object VaultIx {
    private fun vault(data: ByteArray, vararg accounts: Meta) = Ix(Product.VAULT, accounts.toList(), data)
    private fun payer(key: String) = Meta(key, signer = true, writable = true)
    private fun signs(key: String) = Meta(key, signer = true)
    private fun writes(key: String) = Meta(key, writable = true)
    private fun reads(key: String) = Meta(key)

    fun issuePass(payer: String, verifier: String, authority: String, identity: String, creates: Boolean) = vault(
        byteArrayOf(1, if (creates) 1 else 0),
        payer(payer), signs(verifier), signs(authority), writes(identity), writes(Product.keyLinkAddress(authority)),
        reads(Product.verificationConfig), reads(Product.communityVault), reads(Product.credential), reads(Product.schema),
        writes(Product.passAddress(identity)), reads(Product.SAS), reads(Programs.SYSTEM),
    )

    fun startRotation(payer: String, verifier: String, newAuthority: String, identity: String) = vault(
        byteArrayOf(2, 0), payer(payer), signs(verifier), signs(newAuthority), writes(identity), reads(Product.verificationConfig),
    )

    fun cancelRotation(payer: String, authority: String, identity: String) =
        vault(byteArrayOf(3), payer(payer), signs(authority), writes(identity))

    fun withdraw(payer: String, authority: String, identity: String, destination: String, amount: Long) = vault(
        byteArrayOf(4) + ByteArray(8).also { Le.putU64(it, 0, amount) },
        payer(payer), signs(authority), reads(identity), writes(Product.purse(identity)), reads(destination),
        writes(Token.associatedAddress(destination, Product.BONN_MINT, Programs.TOKEN)), reads(Product.BONN_MINT),
        reads(Product.economicsConfig), reads(Product.communityVault), writes(Product.communityFeeAccount),
        reads(Programs.TOKEN), reads(Programs.ASSOCIATED_TOKEN), reads(Programs.SYSTEM),
    )

    fun finalizeRotation(payer: String, identity: String, oldAuthority: String, target: String) = vault(
        byteArrayOf(6), payer(payer), writes(identity), writes(Product.keyLinkAddress(oldAuthority)),
        writes(Product.keyLinkAddress(target)), reads(Programs.SYSTEM),
    )

    /** [amount] BONN from [key]'s own account to the community fee account (TransferChecked). */
    fun renewalFee(key: String, amount: Long) = Ix(Programs.TOKEN, listOf(writes(Token.associatedAddress(key, Product.BONN_MINT, Programs.TOKEN)),
        reads(Product.BONN_MINT), writes(Product.communityFeeAccount), signs(key)),
        byteArrayOf(12) + ByteArray(8).also { Le.putU64(it, 0, amount) } + Product.BONN_DECIMALS.toByte())

    /** The purse opened if missing (paid by [payer]), then [amount] BONN from [key]'s own account into it. */
    fun moveToBalance(payer: String, key: String, identity: String, amount: Long, createPurse: Boolean): List<Ix> {
        val purse = Product.purse(identity)
        val create = Ix(Programs.ASSOCIATED_TOKEN, listOf(payer(payer), writes(purse), reads(identity), reads(Product.BONN_MINT),
            reads(Programs.SYSTEM), reads(Programs.TOKEN)), byteArrayOf(1))
        val transfer = Ix(Programs.TOKEN, listOf(writes(Token.associatedAddress(key, Product.BONN_MINT, Programs.TOKEN)),
            reads(Product.BONN_MINT), writes(purse), signs(key)),
            byteArrayOf(12) + ByteArray(8).also { Le.putU64(it, 0, amount) } + Product.BONN_DECIMALS.toByte())
        return listOfNotNull(create.takeIf { createPurse }, transfer)
    }
}

class Relayer(private val ledger: Ledger, private val scans: Scans) {
    val feePayer = Signer()

    init {
        ledger.fund(feePayer.address, FUNDS)
    }

    /** [instructions] paid for and signed by the fee payer and [cosigners], in standard base64. */
    fun build(instructions: List<Ix>, vararg cosigners: Signer): String = Base64.getEncoder().encodeToString(
        Compose.signed(Compose.message(feePayer.address, instructions, ledger.latestBlockhash()), listOf(feePayer) + cosigners),
    )

    /** Builds, signs and sends [instructions] that only the fee payer signs; returns the signature. */
    fun send(instructions: List<Ix>): String =
        ledger.submit(Compose.signed(Compose.message(feePayer.address, instructions, ledger.latestBlockhash()), listOf(feePayer)))

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "GET /cosign/fee-payer" to { _ -> quote() },
        "POST /cosign/purse-swap" to ::purseSwap,
        "POST /rotation/cancel" to ::cancelRotation,
    )

    private fun quote() = mapOf(
        "fee_payer" to feePayer.address,
        "max_priority_fee_lamports" to "$MAX_PRIORITY_FEE",
        "wsol_rent_lamports" to "${ledger.rentExempt(Token.ACCOUNT_SIZE)}",
    )

    private fun cancelRotation(call: Call): Map<String, Any?> {
        val identity = call.body.address("identity")
        val authority = call.body.address("authority")
        scans.take(call.body.text("scan_token"), Verification.CANCEL_ROTATION, identity)
        val card = Product.Card.read(ledger.account(identity)) ?: refuse(404, "NOT_FOUND", "no identity at $identity")
        if (authority !in card.authorities()) refuse(403, "NOT_AUTHORITY", "that key does not act for this identity")
        if (card.pending == null) refuse(409, "NO_PENDING_ROTATION", "no rotation is pending")
        return mapOf(
            "identity" to identity,
            "authority" to authority,
            "transaction" to build(listOf(VaultIx.cancelRotation(feePayer.address, authority, identity))),
            "fee_payer" to feePayer.address,
        )
    }

    /**
     * Co-signs a swap from the Balance: the relayer pays the fee, withdraws from the purse for the one
     * key that signs, and spends its own lamports only on that key's BONN and wSOL accounts, the
     * wSOL account's rent coming back to it in the same transaction.
     */
    private fun purseSwap(call: Call): Map<String, Any?> {
        val bytes = runCatching { Base64.getDecoder().decode(call.body.text("transaction")) }.getOrNull()
            ?: refuse(400, "BAD_REQUEST", "'transaction' is not base64")
        val tx = runCatching { Transaction.parse(bytes) }.getOrNull() ?: refuse(400, "BAD_REQUEST", "not a transaction")
        val m = tx.message
        fun no(why: String): Nothing = refuse(400, "NOT_SPONSORABLE", why)
        if (m.requiredSignatures != 2 || tx.signatures.size != 2 || m.staticKeys[0] != feePayer.address) no("the relayer pays and one key signs")
        val key = m.staticKeys[1]
        if (!Crypto.verify(Base58.decode(key), m.bytes, tx.signatures[1])) no("the key's signature does not verify")
        val relayer = feePayer.address
        val wsol = Token.associatedAddress(key, Programs.WSOL_MINT, Programs.TOKEN)
        var withdrawal: Pair<Long, String>? = null
        var createsBonn = false
        var createsWsol = false
        var repaid = 0L
        var swaps = false
        var limit = Ledger.DEFAULT_UNITS
        var price = 0L
        for (ix in m.instructions) {
            val program = m.staticKeys[ix.programIndex]
            val keys = ix.accounts.map { m.staticKeys.getOrElse(it) { "" } }
            val d = ix.data
            when {
                program == Programs.COMPUTE_BUDGET && d.size == 5 && d[0] == 2.toByte() -> limit = Le.u32(d, 1)
                program == Programs.COMPUTE_BUDGET && d.size == 9 && d[0] == 3.toByte() -> price = Le.u64(d, 1)
                program == Product.VAULT && d.size == 9 && d[0] == 4.toByte() -> {
                    if (withdrawal != null || keys.getOrNull(1) != key) no("it withdraws for another key, or twice")
                    withdrawal = Le.u64(d, 1) to keys[2]
                }
                program == Programs.ASSOCIATED_TOKEN && keys.firstOrNull() == relayer -> when (keys.getOrNull(1)) {
                    Token.associatedAddress(key, Product.BONN_MINT, Programs.TOKEN) -> createsBonn = true
                    wsol -> createsWsol = true
                    else -> no("the relayer opens only the key's BONN and wSOL accounts")
                }
                program == Programs.SYSTEM && keys.getOrNull(1) == relayer && keys[0] == key && d.size == 12 -> repaid += Le.u64(d, 4)
                relayer in keys -> no("it spends the relayer's lamports")
                program !in setOf(Programs.COMPUTE_BUDGET, Programs.SYSTEM, Programs.ASSOCIATED_TOKEN, Programs.TOKEN) -> swaps = true
            }
        }
        val (amount, identity) = withdrawal ?: no("it withdraws nothing from a Balance")
        val rent = ledger.rentExempt(Token.ACCOUNT_SIZE)
        if (repaid != (if (createsWsol) rent else 0L)) no("it repays $repaid lamports for the wSOL account, not ${if (createsWsol) rent else 0}")
        if ((price * limit + 999_999) / 1_000_000 > MAX_PRIORITY_FEE) no("its priority fee is over the relayer's cap")
        val fee = ledger.account(Product.economicsConfig)?.data?.let { Le.u64(it, 9) } ?: 0L
        return mapOf(
            "transaction" to Base64.getEncoder().encodeToString(
                byteArrayOf(2) + feePayer.sign(m.bytes) + tx.signatures[1] + m.bytes,
            ),
            "fee_payer" to relayer,
            "amount" to "$amount",
            "fee" to "$fee",
            "identity" to identity,
            "swap" to swaps,
            "sponsored" to mapOf("destination_token_account" to createsBonn, "wsol_account" to createsWsol),
            "wsol_repayment_lamports" to "$repaid",
        )
    }

    companion object {
        const val FUNDS = 1_000_000_000_000L
        const val MAX_PRIORITY_FEE = 100_000L
    }
}
