package raltevio.wallet.swap

import java.util.Base64
import raltevio.wallet.ffi.AddressException
import raltevio.wallet.ffi.inspectAddress
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.requireString

/**
 * Client of the relayer that pays for swaps from the Balance: `/cosign/fee-payer` names its fee
 * payer, and `/cosign/purse-swap` co-signs a transaction the user has already signed.
 */
class PurseSwapSponsor(private val http: Http = Http()) {

    /**
     * Asks the relayer for its fee payer and the fees it quotes. The address must be a valid one
     * and the quoted wSOL rent must not be zero.
     */
    fun feePayer(): FeePayer {
        // Same mapping as call(): status 503 is checked first, so a 503 carrying the unfunded code
        // is still reported as Unavailable.
        val json = try {
            http.getJson(FEE_PAYER_PATH)
        } catch (error: ApiException.Unreachable) {
            throw SponsorshipException.Unavailable(FEE_PAYER_PATH, null, error)
        } catch (error: ApiException.Rejected) {
            throw when {
                error.status == HTTP_SERVICE_UNAVAILABLE ->
                    SponsorshipException.Unavailable(FEE_PAYER_PATH, error.detail, cause = error)
                error.errorCode == DESTINATION_UNFUNDED ->
                    SponsorshipException.DestinationUnfunded(FEE_PAYER_PATH, error.detail)
                else -> SponsorshipException.Refused(
                    FEE_PAYER_PATH, error.status, error.errorCode, error.detail,
                )
            }
        } catch (error: ApiException.Malformed) {
            throw SponsorshipException.Malformed(FEE_PAYER_PATH, error)
        }

        // The numbers arrive as strings; a negative value or one beyond Long fails here as
        // Malformed.
        val payer = try {
            FeePayer(
                address = json.requireString("fee_payer"),
                maxPriorityFeeLamports = json.requireString("max_priority_fee_lamports").lamports(
                    "max_priority_fee_lamports",
                ),
                wsolRentLamports = json.requireString("wsol_rent_lamports").lamports("wsol_rent_lamports"),
            )
        } catch (error: JsonException) {
            throw SponsorshipException.Malformed(FEE_PAYER_PATH, error)
        }
        try {
            // This throws AddressException for an address it rejects; the string kept is the one
            // the relayer sent.
            inspectAddress(payer.address)
        } catch (error: AddressException) {
            throw SponsorshipException.Malformed(FEE_PAYER_PATH, error)
        }
        // A zero wSOL rent quote cannot be used.
        if (payer.wsolRentLamports <= 0L) {
            throw SponsorshipException.Malformed(FEE_PAYER_PATH, null, "the wSOL rent it quoted is zero")
        }
        return payer
    }

    /**
     * Sends the signed [transaction] to be co-signed by the relayer's fee payer and reads back what
     * it returned.
     */
    fun cosign(transaction: ByteArray): Cosigned {
        // The transaction is sent as standard padded base64, the same alphabet decodeBase64 reads
        // back.
        val json = call(COSIGN_PATH) {
            http.postJson(
                COSIGN_PATH,
                mapOf("transaction" to Base64.getEncoder().encodeToString(transaction)),
            )
        }
        // Any missing or mistyped field fails the whole answer as Malformed, so a partial Cosigned
        // is never returned.
        return field(COSIGN_PATH) {
            Cosigned(
                transaction = json.requireString("transaction").decodeBase64(),
                feePayer = json.requireString("fee_payer"),
                amount = json.requireString("amount").unsigned("amount"),
                fee = json.requireString("fee").unsigned("fee"),
                identity = json.requireString("identity"),
                swaps = json["swap"] as? Boolean ?: throw JsonException("'swap' is not a boolean"),
                sponsorsDestinationAccount = flag(json, "destination_token_account"),
                sponsorsWsolAccount = flag(json, "wsol_account"),
                wsolRepaymentLamports = json.requireString("wsol_repayment_lamports")
                    .lamports("wsol_repayment_lamports"),
            )
        }
    }

    /** Turns the API's failures into [SponsorshipException]s for [path]. */
    private fun <T> call(path: String, request: () -> T): T = try {
        request()
    } catch (error: ApiException.Unreachable) {
        throw SponsorshipException.Unavailable(path, null, error)
    } catch (error: ApiException.Rejected) {
        // The order matters: a 503 is Unavailable whatever its error code, and the unfunded code
        // is matched only on other statuses.
        throw when {
            error.status == HTTP_SERVICE_UNAVAILABLE ->
                SponsorshipException.Unavailable(path, error.detail, cause = error)
            error.errorCode == DESTINATION_UNFUNDED ->
                SponsorshipException.DestinationUnfunded(path, error.detail)
            else -> SponsorshipException.Refused(path, error.status, error.errorCode, error.detail)
        }
    } catch (error: ApiException.Malformed) {
        throw SponsorshipException.Malformed(path, error)
    }

    /** Any `JsonException` while reading the answer becomes [SponsorshipException.Malformed]. */
    private fun <T> field(path: String, read: () -> T): T = try {
        read()
    } catch (error: JsonException) {
        throw SponsorshipException.Malformed(path, error)
    }

    /**
     * amount and fee are unsigned, so any count up to 2^64 - 1 is accepted and a leading '-'
     * fails.
     */
    private fun String.unsigned(name: String): ULong =
        toULongOrNull() ?: throw JsonException("'$name' is not a base-unit count: $this")

    /**
     * Lamports must fit a signed Long and be zero or more: "-1" and "9223372036854775808" both
     * fail.
     */
    private fun String.lamports(name: String): Long =
        toLongOrNull()?.takeIf { it >= 0L } ?: throw JsonException("'$name' is not a lamport count: $this")

    /** Reads the boolean [name] from the answer's `sponsored` object. */
    private fun flag(body: Map<String, Any?>, name: String): Boolean {
        // A missing or non-object 'sponsored' fails every flag read, not only the one asked for.
        val sponsored = body["sponsored"] as? Map<*, *>
            ?: throw JsonException("'sponsored' is not an object")
        return sponsored[name] as? Boolean
            ?: throw JsonException("'sponsored.$name' is not a boolean")
    }

    private fun String.decodeBase64(): ByteArray = try {
        // The basic decoder rejects line breaks and URL-safe characters, so such answers fail as
        // Malformed.
        Base64.getDecoder().decode(this)
    } catch (error: IllegalArgumentException) {
        throw JsonException("'transaction' is not base64", error)
    }

    /** The relayer's fee payer and the fees it quoted. */
    data class FeePayer(
        val address: String,
        val maxPriorityFeeLamports: Long,
        val wsolRentLamports: Long,
    )

    /** The co-signed transaction and what the relayer reported about it. */
    class Cosigned(
        val transaction: ByteArray,
        val feePayer: String,
        val amount: ULong,
        val fee: ULong,
        val identity: String,
        val swaps: Boolean,
        val sponsorsDestinationAccount: Boolean,
        val sponsorsWsolAccount: Boolean,
        val wsolRepaymentLamports: Long,
    )

    private companion object {
        const val HTTP_SERVICE_UNAVAILABLE = 503

        const val FEE_PAYER_PATH = "/cosign/fee-payer"
        const val COSIGN_PATH = "/cosign/purse-swap"
        const val DESTINATION_UNFUNDED = "DESTINATION_UNFUNDED"
    }
}
