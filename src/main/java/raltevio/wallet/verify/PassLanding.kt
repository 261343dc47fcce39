package raltevio.wallet.verify

import raltevio.wallet.ffi.SignerSignature
import raltevio.wallet.ffi.SponsoredException
import raltevio.wallet.ffi.checkSponsoredVerifiedPass
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.TransactionSigner

/**
 * Checks a sponsored verified pass against its quote, then signs, sends and
 * waits for it.
 */
class PassLanding(
    private val rpc: SolanaRpc,
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
    private val bonnMint: String? = Endpoints.BONN_MINT,
) {

    /** The checked pass: the message to sign, its cosignatures, and what it does. */
    class Prepared(
        val message: ByteArray,
        val cosignatures: List<SignerSignature>,
        val identity: String,
        val createsIdentity: Boolean,
        val feeBonn: Long,
    )

    /** The identity the pass is for and the signature of the sent transaction. */
    data class Sent(val identity: String, val signature: String)

    /**
     * Fails with [NotTheTransaction] unless the pass checks out, charges exactly [pricedFeeBonn],
     * and names [expectedIdentity] when that is given.
     */
    fun prepare(
        base64: String,
        authority: String,
        pricedFeeBonn: Long,
        expectedIdentity: String?,
    ): Prepared {
        val pass = try {
            // A missing mint throws inside the try, but it is not a SponsoredException, so it
            // propagates as thrown.
            checkSponsoredVerifiedPass(
                decode(base64),
                authority,
                vaultProgramId,
                bonnMint
                    ?: throw NotTheTransaction("this network has no \$BONN mint yet"),
            )
        } catch (e: SponsoredException) {
            // Uses the checker's message as the reason, or its class name when there is none.
            throw NotTheTransaction(e.message ?: e.javaClass.simpleName, e)
        }

        if (pass.feeBonn.toLong() != pricedFeeBonn) {
            throw NotTheTransaction("the pass charges ${pass.feeBonn}, not the $pricedFeeBonn quoted")
        }
        /**
         * A null [expectedIdentity] skips this check, so a pass for any identity is accepted.
         */
        if (expectedIdentity != null && pass.identity != expectedIdentity) {
            throw NotTheTransaction("the pass is for a different account than the backend named")
        }
        return Prepared(
            message = pass.message,
            cosignatures = pass.cosignatures,
            identity = pass.identity,
            createsIdentity = pass.createsIdentity,
            feeBonn = pass.feeBonn.toLong(),
        )
    }

    /**
     * Signs the prepared message and sends it with its cosignatures.
     */
    fun send(prepared: Prepared, signer: TransactionSigner): Sent {
        val signature = signAndSend(rpc, prepared.message, prepared.cosignatures, signer)
        return Sent(identity = prepared.identity, signature = signature)
    }

    /**
     * Waits for the sent signature to land.
     */
    fun awaitLanded(
        signature: String,
        attempts: Int = 30,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ): Boolean = raltevio.wallet.verify.awaitLanded(rpc, signature, attempts, sleep)
}
