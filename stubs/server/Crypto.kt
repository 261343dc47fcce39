// Stand-in servers (stubs/server): Solana's standard formats that the servers need, written small:
// base58, Ed25519 verification over raw 32-byte keys, program-derived addresses with the on-curve test.
package stubs.server

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Bitcoin's base58 alphabet, as Solana writes addresses and signatures. */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun encode(bytes: ByteArray): String {
        val zeros = bytes.takeWhile { it == 0.toByte() }.size
        var n = BigInteger(1, bytes)
        val out = StringBuilder()
        val base = BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(base)
            out.append(ALPHABET[r.toInt()])
            n = q
        }
        repeat(zeros) { out.append('1') }
        return out.reverse().toString()
    }

    /** The bytes of [text]; a character outside the alphabet is an [IllegalArgumentException]. */
    fun decode(text: String): ByteArray {
        var n = BigInteger.ZERO
        for (c in text) {
            val digit = ALPHABET.indexOf(c)
            require(digit >= 0) { "'$c' is not base58" }
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val body = n.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
        val zeros = text.takeWhile { it == '1' }.length
        return ByteArray(zeros) + if (n.signum() == 0) ByteArray(0) else body
    }

    /** The 32 bytes of an address, or null when [text] is not one. */
    fun address(text: String?): ByteArray? =
        text?.let { runCatching { decode(it) }.getOrNull() }?.takeIf { it.size == 32 }
}

object Crypto {
    val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

    /** Whether [signature] is [publicKey]'s Ed25519 signature over [message]; a key that is no point is false. */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        require(publicKey.size == 32 && signature.size == 64)
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + publicKey))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(message)
            verify(signature)
        }
    }.getOrDefault(false)

    /** Solana's `find_program_address`: the first off-curve hash, bump 255 down. */
    fun programAddress(seeds: List<ByteArray>, programId: String): String {
        val program = Base58.decode(programId)
        for (bump in 255 downTo 0) {
            val hash = sha256(*seeds.toTypedArray(), byteArrayOf(bump.toByte()), program, PDA_MARKER)
            if (!onCurve(hash)) return Base58.encode(hash)
        }
        throw IllegalStateException("no program address for these seeds")
    }

    /** Whether 32 bytes decompress to a point of edwards25519 (x² = (y²−1)/(d·y²+1) has a root). */
    fun onCurve(point: ByteArray): Boolean {
        val y = BigInteger(1, point.reversedArray().also { it[0] = (it[0].toInt() and 0x7f).toByte() }).mod(P)
        val y2 = y.multiply(y).mod(P)
        val u = y2.subtract(BigInteger.ONE).mod(P)
        val v = D.multiply(y2).add(BigInteger.ONE).mod(P)
        val x2 = u.multiply(v.modInverse(P)).mod(P)
        return x2.signum() == 0 || x2.modPow(P.subtract(BigInteger.ONE).shiftRight(1), P) == BigInteger.ONE
    }

    /** The raw 32-byte public key inside a JDK Ed25519 public key. */
    fun rawPublicKey(encoded: ByteArray): ByteArray = encoded.copyOfRange(encoded.size - 32, encoded.size)

    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    private val PDA_MARKER = "ProgramDerivedAddress".toByteArray()
    private val P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19))
    private val D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
}
