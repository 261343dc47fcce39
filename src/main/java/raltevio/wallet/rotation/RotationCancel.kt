package raltevio.wallet.rotation

import java.io.IOException
import java.util.Base64
import raltevio.wallet.ffi.RotationException
import raltevio.wallet.ffi.TransactionException
import raltevio.wallet.ffi.assembleTransaction
import raltevio.wallet.ffi.checkSponsoredCancelRotation
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.requireString
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SignatureStatus
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.TransactionSigner

/**
 * Cancels a pending rotation through a relayer that pays the fee.
 *
 * The relayer builds the transaction; it is only signed once it has been checked to name this
 * identity, this authority and the relayer as fee payer.
 */
class RotationCancel(
    private val rpc: SolanaRpc,
    private val http: Http = Http(),
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
) {
    /**
     * Submits a cancel the relayer pays for and returns the transaction signature.
     *
     * Blocks — the transport is synchronous. Never call it from the main thread.
     *
     * @throws CancelException the relayer refused, could not be reached, or sent something that
     * did not verify
     */
    @Throws(IOException::class, TransactionException::class)
    fun cancelSponsored(identity: String, scanToken: String, signer: TransactionSigner): String {
        val authority = signer.address

        // Relayer failures map onto three outcomes: unreachable or 503 mean the relayer is
        // unavailable, a 400 that mentions the scan means the scan token expired, and any other
        // refusal keeps its HTTP status.
        val response = try {
            http.postJson(
                CANCEL_PATH,
                mapOf("identity" to identity, "authority" to authority, "scan_token" to scanToken),
            )
        } catch (unreachable: ApiException.Unreachable) {
            throw CancelException.RelayerUnavailable(null, unreachable)
        } catch (rejected: ApiException.Rejected) {
            if (rejected.status == HTTP_SERVICE_UNAVAILABLE) {
                throw CancelException.RelayerUnavailable(rejected.detail, rejected)
            }
            // Only a 400 whose detail mentions "scan", in any case, counts as an expired scan; any
            // other 400 falls through to Refused.
            if (rejected.status == HTTP_BAD_REQUEST &&
                rejected.detail?.contains("scan", ignoreCase = true) == true
            ) throw CancelException.ScanExpired(rejected.detail)
            throw CancelException.Refused(rejected.status, rejected.detail)
        } catch (malformed: ApiException.Malformed) {
            throw CancelException.NotTheVeto("the backend's answer was not JSON", malformed)
        }

        val built = try {
            // The answer must echo the identity and authority that were sent; an answer for
            // another account is rejected before the transaction is even decoded.
            if (response.requireString("identity") != identity ||
                response.requireString("authority") != authority
            ) {
                throw CancelException.NotTheVeto("the backend answered for a different account or key", null)
            }
            // A field that cannot be read ends in the JsonException branch, and undecodable base64
            // ends in the IllegalArgumentException branch.
            Base64.getDecoder().decode(response.requireString("transaction")) to
                response.requireString("fee_payer")
        } catch (incomplete: JsonException) {
            throw CancelException.NotTheVeto(incomplete.message ?: "the backend's answer was incomplete", incomplete)
        } catch (notBase64: IllegalArgumentException) {
            throw CancelException.NotTheVeto("the transaction was not base64", notBase64)
        }
        val (wire, relayer) = built

        // It is only signed if it reads back as this: the right identity, who is asking, and who pays.
        val verified = try {
            checkSponsoredCancelRotation(
                transaction = wire,
                identity = identity,
                authority = authority,
                feePayer = relayer,
                vaultProgramId = vaultProgramId,
            )
        } catch (e: RotationException) {
            throw CancelException.NotTheVeto(e.message ?: e.javaClass.simpleName, e)
        }

        // Only the message returned by the check is signed, never the raw bytes from the relayer.
        val mine = signer.signTransactionMessage(verified.message)
        val signed = assembleTransaction(verified.message, verified.cosignatures + mine)
        // Nothing is sent while any signer is still missing.
        if (signed.missingSigners.isNotEmpty()) {
            throw CancelException.NotTheVeto("it still needs ${signed.missingSigners.joinToString()} to sign", null)
        }

        // The signed bytes go back out as base64, the same encoding the relayer used.
        return rpc.sendTransaction(Base64.getEncoder().encodeToString(signed.transaction))
    }

    /** Whether the cancel has landed. */
    fun status(signature: String): SignatureStatus? = rpc.getSignatureStatus(signature)

    private companion object {
        const val CANCEL_PATH = "/rotation/cancel"
        const val HTTP_SERVICE_UNAVAILABLE = 503
        const val HTTP_BAD_REQUEST = 400
    }
}
