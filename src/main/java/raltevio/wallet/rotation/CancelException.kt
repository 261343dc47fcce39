package raltevio.wallet.rotation

/**
 * Why [RotationCancel.cancelSponsored] did not send a cancel.
 *
 * Each kind leads the screen to a different next step: wait and retry, check again, or give up.
 */
sealed class CancelException(message: String?, cause: Throwable?) : Exception(message, cause) {
    /** The relayer could not be reached or said it is unavailable; the same check may be retried. */
    class RelayerUnavailable(val detail: String?, cause: Throwable?) : CancelException(detail, cause)

    /** The scan token of the face check is no longer accepted; a new check is needed. */
    class ScanExpired(val detail: String?) : CancelException(detail, null)

    /** The relayer refused the cancel with HTTP [status]. */
    class Refused(val status: Int, val detail: String?) : CancelException(detail ?: "refused ($status)", null)

    /** What the relayer built is not the cancel that was asked for, so nothing was signed. */
    class NotTheVeto(val reason: String, cause: Throwable?) : CancelException(reason, cause)
}
