package raltevio.wallet.ledger

/**
 * Moves one APDU to a device and brings back the device's answer.
 */
interface ApduTransport {
    /**
     * Sends [apdu] and returns the reply.
     *
     * @throws LedgerException when the exchange fails.
     */
    @Throws(LedgerException::class)
    fun exchange(apdu: ByteArray): ByteArray
}
