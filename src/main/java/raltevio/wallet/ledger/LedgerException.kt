package raltevio.wallet.ledger

import java.io.IOException

/**
 * A Ledger failure, carrying the [problem] and, when there is one, the device's [statusWord].
 */
class LedgerException(
    val problem: LedgerProblem,
    message: String,
    val statusWord: Int? = null,
) : IOException(message)
