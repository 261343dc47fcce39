@file:JvmName("PurseSwapSponsorKt")

package raltevio.wallet.swap

import java.io.IOException

/**
 * DestinationUnfunded always carries this status, whatever status the relayer sent, because the
 * mapping to it goes by error code alone. Refused shows the status in its message only when no
 * detail came.
 */
private const val HTTP_BAD_REQUEST = 400

/**
 * Why the relayer did not pay for a swap from the Balance.
 */
sealed class SponsorshipException(message: String, cause: Throwable? = null) :
    IOException(message, cause) {
    /** The relayer could not be reached, or answered that it is unavailable. */
    class Unavailable(
        val path: String,
        val detail: String?,
        cause: Throwable?,
    ) : SponsorshipException(
        "the relayer that pays for swaps from the Balance is not available" +
            (detail?.let { ": $it" } ?: ""),
        cause,
    )

    /** The relayer's answer could not be used. */
    class Malformed(
        val path: String,
        cause: Throwable?,
        reason: String? = null,
    ) : SponsorshipException(
        "the relayer's answer could not be used" + (reason?.let { ": $it" } ?: ""),
        cause,
    )

    /** The relayer refused the request. */
    open class Refused(
        val path: String,
        val status: Int,
        val errorCode: String?,
        val detail: String?,
    ) : SponsorshipException(
        "the relayer refused to pay for this swap" +
            if (detail != null) ": $detail" else " ($status)",
    )

    /** The relayer refused because the destination is unfunded (`DESTINATION_UNFUNDED`). */
    class DestinationUnfunded(path: String, detail: String?) :
        Refused(path, HTTP_BAD_REQUEST, "DESTINATION_UNFUNDED", detail)
}
