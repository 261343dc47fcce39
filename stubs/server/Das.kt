// Stand-in servers (stubs/server): the platform's NFT index `POST /v1/das`, read from
// the stand-in ledger: every one-of-one mint (no decimals, supply 1) that the owner holds, named and
// grouped by its Token Metadata account (Metaplex's standard layout) when it has one.
package stubs.server

class Das(private val ledger: Ledger) {
    fun assets(call: Call): Map<String, Any?> {
        val owner = call.body.address("owner")
        val page = call.body.whole("page").toInt()
        val limit = call.body.whole("limit").toInt()
        if (page !in 1..10 || limit !in 1..1000) refuse(400, "BAD_REQUEST", "page is 1..10 and limit 1..1000")
        val items = Programs.TOKENS.flatMap { ledger.tokenAccountsOf(owner, it) }
            .filter { (_, account) -> Token.amount(account.data) == 1L }
            .mapNotNull { (_, account) -> item(Base58.encode(Token.mintOf(account.data)), owner) }
            .sortedBy { it["id"] as String }
        return mapOf("items" to items.drop((page - 1) * limit).take(limit), "limit" to limit)
    }

    private fun item(mint: String, owner: String): Map<String, Any?>? {
        val mintData = ledger.account(mint)?.data?.takeIf { Token.isMint(it) } ?: return null
        if (Token.decimals(mintData) != 0 || Token.supply(mintData) != 1L) return null
        val metadata = ledger.account(Metadata.address(mint))?.takeIf { it.owner == Programs.TOKEN_METADATA }?.let { Metadata.read(it.data) }
        return buildMap {
            put("id", mint)
            put("interface", if (metadata?.tokenStandard == Metadata.PROGRAMMABLE) "ProgrammableNFT" else "V1_NFT")
            put("owner", owner)
            put("burnt", false)
            put("compressed", false)
            metadata?.name?.let { put("name", it) }
            metadata?.collection?.let { put("collection", it) }
        }
    }
}

/** Token Metadata's `Metadata` account (Borsh), the fields the index reads and the set-up writes. */
object Metadata {
    const val NON_FUNGIBLE = 0
    const val PROGRAMMABLE = 4
    private const val KEY_METADATA_V1: Byte = 4
    private const val SIZE = 679

    class Read(val name: String, val tokenStandard: Int?, val collection: String?)

    fun address(mint: String): String = Crypto.programAddress(
        listOf("metadata".toByteArray(), Base58.decode(Programs.TOKEN_METADATA), Base58.decode(mint)),
        Programs.TOKEN_METADATA,
    )

    /** A Metadata account for [mint], its strings padded as the program pads them, its collection verified. */
    fun write(mint: String, updateAuthority: String, name: String, collection: String?): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        fun string(s: String, max: Int) {
            val b = s.toByteArray().copyOf(max)
            out.write(byteArrayOf(max.toByte(), (max shr 8).toByte(), 0, 0)); out.write(b)
        }
        out.write(KEY_METADATA_V1.toInt())
        out.write(Base58.decode(updateAuthority)); out.write(Base58.decode(mint))
        string(name, 32); string("", 10); string("", 200)
        out.write(byteArrayOf(0, 0, 0, 0, 1, 0, 1, NON_FUNGIBLE.toByte())) // fee, creators none, sold no, mutable, nonce none, standard
        if (collection == null) out.write(0) else { out.write(byteArrayOf(1, 1)); out.write(Base58.decode(collection)) }
        return out.toByteArray().copyOf(SIZE)
    }

    fun read(d: ByteArray): Read? = runCatching {
        var at = 65
        fun string(): String {
            val n = Le.u32(d, at).toInt()
            return String(d, at + 4, n).trimEnd('\u0000').also { at += 4 + n }
        }
        require(d[0] == KEY_METADATA_V1)
        val name = string(); string(); string()
        at += 2
        if (d[at++] == 1.toByte()) at += 4 + 34 * Le.u32(d, at).toInt()
        at += 2
        if (d[at++] == 1.toByte()) at++
        val standard = if (d[at++] == 1.toByte()) d[at++].toInt() else null
        val collection = if (d[at++] == 1.toByte() && d[at] == 1.toByte()) Base58.encode(d.copyOfRange(at + 1, at + 33)) else null
        Read(name, standard, collection)
    }.getOrNull()
}
