package raltevio.wallet.you

/**
 * A read needs a current verified pass and there is none yet; the caller turns
 * it into [Load.NeedsPass].
 */
class NeedsPass(cause: Throwable? = null) :
    Exception("a current Verified pass is needed", cause)
