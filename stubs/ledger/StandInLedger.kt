// Stand-in for a Ledger running the Solana app (README, Stand-ins): a device is not rebuilt, only
// what ledger/SolanaApp.kt asks of it. It answers the app's APDUs (configuration, public key by
// path, signing a transaction message and an off-chain message) with ed25519 keys derived by
// SLIP-0010 from its own seed and real signatures. Its owner approves every prompt unless
// [StandInLedger.approves] is off (0x6985); it shows no transaction, so signing one needs blind
// signing on (0x6808 otherwise). Until the Solana app is opened it answers 0x6E01.
package com.ledger.devicemanagement

import com.ledger.devicemanagement.api.discovery.ConnectivityType
import com.ledger.devicemanagement.api.discovery.DiscoveryDevice
import com.ledger.devicemanagement.api.discovery.LedgerDevice
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.NamedParameterSpec
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StandInLedger(private val seed: ByteArray = ByteArray(SEED_BYTES).also { SecureRandom().nextBytes(it) }) {

    val found: DiscoveryDevice = UUID.randomUUID().toString().let { uid ->
        DiscoveryDevice(uid, "Nano S Plus ${uid.take(4).uppercase()}", LedgerDevice("Nano S Plus"), ConnectivityType.Usb)
    }

    @Volatile
    var appOpen = false

    /** What the owner answers on the device. */
    @Volatile
    var approves = true

    @Volatile
    var blindSigning = true

    /** Data of a request that spans several packets, gathered until its last packet. */
    private val pending = ByteArrayOutputStream()

    /** Answers one packet: reply data, then the status word. */
    @Synchronized
    fun exchange(apdu: ByteArray): ByteArray {
        if (apdu.size < HEADER_BYTES || apdu.size != HEADER_BYTES + (apdu[4].toInt() and 0xFF)) return status(SW_WRONG_LENGTH)
        if (!appOpen) return status(SW_APP_NOT_OPEN)
        if (apdu[0] != CLA) return status(SW_CLA_NOT_SUPPORTED)
        val p2 = apdu[3].toInt()
        if (p2 and P2_EXTEND == 0) pending.reset()
        pending.write(apdu, HEADER_BYTES, apdu.size - HEADER_BYTES)
        if (p2 and P2_MORE != 0) return status(SW_OK)
        val data = pending.toByteArray().also { pending.reset() }
        val confirm = apdu[2].toInt() == P1_CONFIRM
        return try {
            when (apdu[1].toInt()) {
                INS_GET_APP_CONFIGURATION -> byteArrayOf(if (blindSigning) 1 else 0, 0, 1, 8, 2) + status(SW_OK)
                INS_GET_PUBKEY -> answer(confirm) { publicKey(keyPair(path(data, 0).first)) }
                INS_SIGN_MESSAGE -> if (blindSigning) sign(data) else status(SW_BLIND_SIGNING_OFF)
                INS_SIGN_OFFCHAIN_MESSAGE -> sign(data)
                else -> status(SW_INS_NOT_SUPPORTED)
            }
        } catch (e: IllegalArgumentException) {
            status(SW_INVALID_DATA)
        }
    }

    /** One signer count byte (only 1), the signer's path, then the bytes to sign. */
    private fun sign(data: ByteArray): ByteArray {
        require(data.isNotEmpty() && data[0].toInt() == 1)
        val (path, end) = path(data, 1)
        return answer(confirm = true) {
            Signature.getInstance(ED25519, PROVIDER).run {
                initSign(keyPair(path).private)
                update(data, end, data.size - end)
                sign()
            }
        }
    }

    private fun answer(confirm: Boolean, result: () -> ByteArray): ByteArray =
        if (confirm && !approves) status(SW_USER_REFUSED) else result() + status(SW_OK)

    /** A count byte, then that many big-endian indexes, each hardened as SLIP-0010 ed25519 needs. */
    private fun path(data: ByteArray, from: Int): Pair<List<Int>, Int> {
        require(data.size > from)
        val count = data[from].toInt()
        val end = from + 1 + 4 * count
        require(count in 1..MAX_PATH_LEVELS && data.size >= end)
        val buffer = ByteBuffer.wrap(data, from + 1, 4 * count)
        val indexes = List(count) { buffer.int }
        require(indexes.all { it < 0 })
        return indexes to end
    }

    /** SLIP-0010 for ed25519: hardened children only, the key is the left half of each node. */
    private fun keyPair(path: List<Int>): KeyPair {
        var node = hmac("ed25519 seed".toByteArray(), seed)
        for (index in path) {
            val data = byteArrayOf(0) + node.copyOfRange(0, 32) + ByteBuffer.allocate(4).putInt(index).array()
            node = hmac(node.copyOfRange(32, 64), data)
        }
        // The JDK takes an ed25519 private key only from its random source, so the derived key is
        // handed to the generator as the bytes that source gives.
        val privateKey = node.copyOfRange(0, 32)
        val source = object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) {
                privateKey.copyInto(bytes)
            }
        }
        return KeyPairGenerator.getInstance(ED25519, PROVIDER)
            .apply { initialize(NamedParameterSpec.ED25519, source) }
            .generateKeyPair()
    }

    /** The raw 32-byte key ends its X.509 encoding. */
    private fun publicKey(keyPair: KeyPair): ByteArray = keyPair.public.encoded.takeLast(32).toByteArray()

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").run {
            init(SecretKeySpec(key, "HmacSHA512"))
            doFinal(data)
        }

    private fun status(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

    companion object {
        const val APP_NAME = "Solana"

        /** The one device the kit sees; a test may replace it before the kit is first opened. */
        @Volatile
        var device = StandInLedger()

        private const val SEED_BYTES = 64
        private const val HEADER_BYTES = 5
        private const val MAX_PATH_LEVELS = 5
        private const val ED25519 = "Ed25519"
        private const val PROVIDER = "SunEC"
        private const val CLA = 0xE0.toByte()
        private const val INS_GET_APP_CONFIGURATION = 0x04
        private const val INS_GET_PUBKEY = 0x05
        private const val INS_SIGN_MESSAGE = 0x06
        private const val INS_SIGN_OFFCHAIN_MESSAGE = 0x07
        private const val P1_CONFIRM = 0x01
        private const val P2_EXTEND = 0x01
        private const val P2_MORE = 0x02
        private const val SW_OK = 0x9000
        private const val SW_USER_REFUSED = 0x6985
        private const val SW_BLIND_SIGNING_OFF = 0x6808
        private const val SW_APP_NOT_OPEN = 0x6E01
        private const val SW_CLA_NOT_SUPPORTED = 0x6E00
        private const val SW_INS_NOT_SUPPORTED = 0x6D00
        private const val SW_WRONG_LENGTH = 0x6700
        private const val SW_INVALID_DATA = 0x6A80
    }
}
