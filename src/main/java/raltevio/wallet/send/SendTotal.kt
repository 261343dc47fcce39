package raltevio.wallet.send

/**
 * What one send asks of the wallet, in lamports: what is paid, what the
 * recipient receives, and the fee and rent that [extraLamports] carries
 * separately on a token send.
 */
data class SendTotal(
    val paid: ULong,
    val extraLamports: ULong,
    val feeKnown: Boolean,
    val received: ULong,
)

fun sendTotal(
    isSol: Boolean,
    amount: ULong,
    feeLamports: Long?,
    rentLamports: Long,
    moveFee: ULong,
): SendTotal {
    /**
     * A missing or negative fee and a negative rent count as zero. For example, fee null and rent
     * 2,039,280 give 2,039,280.
     */
    val fees = (feeLamports ?: 0L).coerceAtLeast(0L).toULong() + rentLamports.coerceAtLeast(0L).toULong()

    return if (isSol) {
        SendTotal(
            paid = amount + fees,
            extraLamports = 0u,
            feeKnown = feeLamports != null,
            received = amount,
        )
    } else {
        // A token send pays moveFee with the amount, while fee and rent go to extraLamports.
        SendTotal(
            paid = amount + moveFee,
            extraLamports = fees,
            feeKnown = feeLamports != null,
            received = amount,
        )
    }
}
