package raltevio.wallet.ledger

import raltevio.wallet.ffi.AddressException
import raltevio.wallet.ffi.AddressKind
import raltevio.wallet.ffi.addressFromPublicKey

/**
 * The Solana app on a Ledger, as plain commands and answers.
 */
class SolanaApp(private val transport: ApduTransport) {

    /** What the app reports about itself. */
    data class Configuration(
        val blindSigningEnabled: Boolean,
        val version: String,
    )

    /**
     * Asks the open app for its configuration: whether blind signing is on,
     * and its version.
     */
    fun configuration(): Configuration {
        /**
         * An empty request still goes out as one header-only packet.
         */
        val response = send(INS_GET_APP_CONFIGURATION, P1_NON_CONFIRM, ByteArray(0))
        if (response.size < CONFIGURATION_MIN_BYTES) {
            throw LedgerException(
                LedgerProblem.REFUSED,
                "the Solana app's configuration is ${response.size} bytes, " +
                    "expected at least $CONFIGURATION_MIN_BYTES",
            )
        }
        /**
         * Byte 1 is not read. Version bytes go through toUByte so that 200 prints as 200, not -56.
         */
        return Configuration(
            blindSigningEnabled = response[0].toInt() == BLIND_SIGN_ENABLED,
            // Three bytes, each worth a number: major, minor, patch.
            version = "${response[2].toUByte()}.${response[3].toUByte()}.${response[4].toUByte()}",
        )
    }

    /**
     * Asks the device for the public key under [path]. With [confirmOnDevice]
     * the device shows the address and the owner has to confirm it there.
     */
    @Throws(LedgerException::class)
    fun publicKey(path: LedgerPath, confirmOnDevice: Boolean): String {
        val response = send(
            instruction = INS_GET_PUBKEY,
            p1 = if (confirmOnDevice) P1_CONFIRM else P1_NON_CONFIRM,
            data = path.serialize(),
        )
        // Anything but exactly 32 bytes is refused before decoding.
        if (response.size != PUBLIC_KEY_BYTES) {
            throw LedgerException(
                LedgerProblem.REFUSED,
                "the device returned ${response.size} bytes for a public key",
            )
        }
        val decoded = try {
            addressFromPublicKey(response)
        } catch (e: AddressException) {
            throw LedgerException(LedgerProblem.REFUSED, "the device returned an unreadable public key: ${e.message}")
        }
        // Only an ON_CURVE result is returned. Any other kind is refused, so the caller always
        // gets an address with a key behind it.
        if (decoded.kind != AddressKind.ON_CURVE) {
            throw LedgerException(LedgerProblem.REFUSED, "the device returned an address that is not a public key")
        }
        return decoded.address
    }

    /**
     * Signs [message] — a compiled transaction message, not a transaction.
     *
     * The message goes over the wire unparsed, and the owner confirms it on
     * the device.
     */
    @Throws(LedgerException::class)
    fun signTransactionMessage(path: LedgerPath, message: ByteArray): ByteArray {
        // The limit is enforced here as well as in LedgerSigner, so a direct caller is held to it
        // too.
        if (message.size > SolanaApp.MAX_MESSAGE_BYTES) {
            throw LedgerException(
                LedgerProblem.TOO_LARGE,
                "the transaction is ${message.size} bytes and a Ledger takes at most " +
                    "${SolanaApp.MAX_MESSAGE_BYTES}",
            )
        }
        // The payload is the signer count, the serialized path, then the message. A 15,312-byte
        // message therefore needs at least 61 packets.
        val signature = send(
            instruction = INS_SIGN_MESSAGE,
            p1 = P1_CONFIRM,
            data = byteArrayOf(ONE_SIGNER) + path.serialize() + message,
        )
        if (signature.size != SIGNATURE_BYTES) {
            throw LedgerException(
                LedgerProblem.REFUSED,
                "the device returned ${signature.size} bytes for a signature",
            )
        }
        return signature
    }

    /**
     * Signs an off-chain message whose envelope has been built by the caller.
     *
     * [envelope] is the complete standard message, domain byte and all.
     */
    @Throws(LedgerException::class)
    fun signOffchainMessage(path: LedgerPath, envelope: ByteArray): ByteArray {
        if (envelope.size > SolanaApp.MAX_MESSAGE_BYTES) {
            throw LedgerException(
                LedgerProblem.TOO_LARGE,
                "the message is ${envelope.size} bytes and a Ledger takes at most " +
                    "${SolanaApp.MAX_MESSAGE_BYTES}",
            )
        }
        val signature = send(
            instruction = INS_SIGN_OFFCHAIN_MESSAGE,
            p1 = P1_CONFIRM,
            data = byteArrayOf(ONE_SIGNER) + path.serialize() + envelope,
        )
        if (signature.size != SIGNATURE_BYTES) {
            throw LedgerException(
                LedgerProblem.REFUSED,
                "the device returned ${signature.size} bytes for a signature",
            )
        }
        return signature
    }

    /**
     * One request, however many packets it needs.
     *
     * Every answer has to end in [SW_OK]; the data of the last answer is the
     * result.
     */
    @Throws(LedgerException::class)
    private fun send(instruction: Int, p1: Int, data: ByteArray): ByteArray {
        val packets = frame(instruction, p1, data)
        var answer = ByteArray(0)
        for ((index, packet) in packets.withIndex()) {
            val response = transport.exchange(packet)
            // Too short even to read a status word from.
            if (response.size < STATUS_WORD_BYTES) {
                // An answer without a status word means the device has gone.
                throw LedgerException(
                    LedgerProblem.DISCONNECTED,
                    "the device sent an answer with no status word",
                )
            }
            // The status word is the last two bytes, big-endian, so an answer ending 0x90 0x00
            // reads as 0x9000.
            val status = ((response[response.size - 2].toInt() and 0xFF) shl 8) or
                (response[response.size - 1].toInt() and 0xFF)
            // A refusal on any packet ends the run, and the packets after it are never sent.
            if (status != SW_OK) throw refusal(status, instruction)
            // Only the last answer's data is kept. frame always returns at least one packet, so
            // this assignment always runs once.
            if (index == packets.lastIndex) answer = response.copyOfRange(0, response.size - 2)
        }
        return answer
    }

    companion object {
        private const val HEX = 16
        private const val PUBLIC_KEY_BYTES = 32
        private const val SIGNATURE_BYTES = 64
        private const val STATUS_WORD_BYTES = 2
        private const val CONFIGURATION_MIN_BYTES = 5
        private const val ONE_SIGNER: Byte = 0x01

        // The first configuration byte when blind signing is on.
        private const val BLIND_SIGN_ENABLED = 1

        const val SW_OK = 0x9000

        // The owner refused on the device.
        const val SW_USER_REFUSED = 0x6985

        // The device is locked.
        const val SW_LOCKED = 0x5515

        // What a Ledger answers when the Solana app is not open.
        val SW_APP_NOT_OPEN = setOf(0x6E00, 0x6E01, 0x6D00, 0x6511)

        // Answered to INS_SIGN_MESSAGE when blind signing is off.
        const val SW_NOT_SUPPORTED = 0x6808

        const val CLA = 0xE0
        const val INS_GET_APP_CONFIGURATION = 0x04
        const val INS_GET_PUBKEY = 0x05
        const val INS_SIGN_MESSAGE = 0x06
        const val INS_SIGN_OFFCHAIN_MESSAGE = 0x07

        const val P1_NON_CONFIRM = 0x00
        const val P1_CONFIRM = 0x01
        const val P2_MORE = 0x02
        const val P2_EXTEND = 0x01

        // The most a single packet may carry; the length field is one byte.
        const val MAX_CHUNK_BYTES = 255

        // The largest message the device will take.
        const val MAX_MESSAGE_BYTES = 15_312

        /**
         * Breaks a request into the packets the device takes.
         *
         * Every packet carries the same header — class, instruction, P1, P2,
         * and the length of what follows — and P2 says where in the run it
         * sits.
         */
        fun frame(instruction: Int, p1: Int, payload: ByteArray): List<ByteArray> {
            // An empty request still rides in one packet.
            if (payload.isEmpty()) {
                return listOf(header(instruction, p1, 0, 0))
            }
            // This is ceiling division. For example, 600 bytes gives (600 + 254) / 255 = 3 packets
            // of 255, 255 and 90 bytes.
            val total = (payload.size + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES
            return (0 until total).map { index ->
                val from = index * MAX_CHUNK_BYTES
                val to = minOf(from + MAX_CHUNK_BYTES, payload.size)
                // A lone packet gets 0. In a run, the first packet gets 0x02, middle packets 0x03,
                // and the last 0x01.
                val p2 = (if (index > 0) P2_EXTEND else 0) or
                    (if (index < total - 1) P2_MORE else 0)
                header(instruction, p1, p2, to - from) + payload.copyOfRange(from, to)
            }
        }

        /**
         * Only the low byte of each value is kept. A 255-byte length becomes -1 as a signed byte,
         * which is 0xFF on the wire.
         */
        private fun header(instruction: Int, p1: Int, p2: Int, dataLength: Int): ByteArray =
            byteArrayOf(CLA.toByte(), instruction.toByte(), p1.toByte(), p2.toByte(), dataLength.toByte())

        /**
         * A status word other than [SW_OK], turned into the reason.
         *
         * [instruction] is the instruction that drew the refusal, because
         * `0x6808` means blind signing is off only as an answer to
         * [INS_SIGN_MESSAGE].
         */
        fun refusal(word: Int, instruction: Int): LedgerException {
            // A status word not listed here, including 0x6808 outside INS_SIGN_MESSAGE, becomes
            // REFUSED. The raw word is still kept in statusWord.
            val explanation = when (word) {
                SW_LOCKED -> LedgerProblem.LOCKED
                SW_USER_REFUSED -> LedgerProblem.REJECTED
                SW_NOT_SUPPORTED ->
                    if (instruction == INS_SIGN_MESSAGE) {
                        LedgerProblem.BLIND_SIGNING_OFF
                    } else {
                        LedgerProblem.REFUSED
                    }
                in SW_APP_NOT_OPEN -> LedgerProblem.APP_NOT_OPEN
                else -> LedgerProblem.REFUSED
            }
            // The value is padded to four hex digits, so 0x6985 gives "0x6985" and 0x900 gives
            // "0x0900".
            val status = "0x" + word.toString(HEX).uppercase().padStart(4, '0')
            return LedgerException(explanation, "the Ledger answered $status", statusWord = word)
        }
    }
}
