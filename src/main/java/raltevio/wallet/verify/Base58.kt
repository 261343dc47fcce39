/*
 * Converts between bytes and base58 text by treating the bytes as one unsigned big-endian number.
 * Encoding repeatedly divides by 58, and decoding accumulates digits back into that number.
 * Leading zero bytes and leading '1' characters map one to one in both directions, and decoding
 * accepts only results of exactly 32 bytes.
 */
package raltevio.wallet.verify

import java.math.BigInteger

/** Bitcoin-alphabet base58. */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** Encode [bytes]. Leading zero bytes become leading `1`s. */
    fun encode(bytes: ByteArray): String {
        var value = BigInteger(1, bytes)
        val base = BigInteger.valueOf(58)
        val sb = StringBuilder()
        while (value.signum() > 0) {
            val (q, r) = value.divideAndRemainder(base)
            // Digits come out least significant first; the final reverse orders them and moves the
            // appended '1's to the front.
            sb.append(ALPHABET[r.toInt()])
            value = q
        }
        for (b in bytes) {
            if (b != 0.toByte()) break
            sb.append('1')
        }
        return sb.reverse().toString()
    }

    /** Decode [text] to exactly 32 bytes, the size of a public key. */
    fun decode32(text: String): ByteArray {
        var value = BigInteger.ZERO
        val base = BigInteger.valueOf(58)
        for (c in text) {
            val digit = ALPHABET.indexOf(c)
            require(digit >= 0) { "not a base58 character" }
            value = value.multiply(base).add(BigInteger.valueOf(digit.toLong()))
        }
        var zeros = 0
        while (zeros < text.length && text[zeros] == '1') zeros++
        val raw = value.toByteArray().let {
            // toByteArray adds a zero sign byte when the top bit is set, so 255 gives [0, -1];
            // that byte is dropped.
            if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it
        }.let { if (value.signum() == 0) ByteArray(0) else it }
        val out = ByteArray(zeros) + raw
        require(out.size == 32) { "a public key is 32 bytes, not ${out.size}" }
        return out
    }
}
