package raltevio.wallet.verify

/** The log tag for verification. */
object VerifyLog {
    /**
     * Every verification log line shares this tag, so one filter catches them all.
     */
    const val TAG = "RaltevioVerify"
}
