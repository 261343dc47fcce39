package raltevio.wallet.solanapay

import java.io.IOException

/** A Solana Pay request refused, with the [problem] that refused it. */
class RequestFailure(val problem: Problem, val detail: String? = null) :
    IOException("Solana Pay request refused: $problem")
