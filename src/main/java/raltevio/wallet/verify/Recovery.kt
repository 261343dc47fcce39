package raltevio.wallet.verify

import raltevio.wallet.ffi.EnvelopeException
import raltevio.wallet.ffi.KeyException
import raltevio.wallet.ffi.OpaqueException
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.SponsoredException
import raltevio.wallet.ffi.checkSponsoredRotation
import raltevio.wallet.ffi.sealPasswordEnvelope
import raltevio.wallet.ffi.startPasswordRegistration
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.JsonException
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.SoftwareSigner

/**
 * Build the rotation and send it.
 *
 * The wallet checks that the rotation is the one it expects before signing it.
 */
class Recovery(
    private val api: VerificationApi,
    private val rpc: SolanaRpc,
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
) {
    /**
     * A card opened by the recovery code.
     *
     * Holding this class is holding the new authority key.
     */
    class Opened internal constructor(
        val key: SigningKey,
        val identity: String,
        /** The confirmed signature of the change of authority. */
        val signature: String,
    )

    /**
     * Open a card from its recovery token and password.
     *
     * On the wire: mint a key, run OPAQUE to get the export key, then send the upload, the key and
     * the proof of possession together.
     */
    @Throws(
        EnvelopeException::class,
        KeyException::class,
        OpaqueException::class,
        ApiException.Rejected::class,
        JsonException::class,
        CheckRefused::class,
        NotTheTransaction::class,
    )
    fun open(enrolmentToken: String, identity: String, password: String): Opened {
        /**
         * A fresh key on every call. It only becomes the authority if every step below succeeds.
         */
        val newAuthority = SigningKey.generate()
        try {
            val newPublicKey = newAuthority.publicKey()

            val start = startPasswordRegistration(password)
            val serverRegisterComplete = api.passwordEnrolStart(start.request, newPublicKey)
            val finish = start.registration.finish(directBuffer(serverRegisterComplete))

            // The same proof goes to the enrolment finish and to the recovery, tying both to this
            // key and token.
            val proof = proof(newAuthority, enrolmentToken)
            api.passwordEnrolFinish(finish.upload, newPublicKey, proof, enrolmentToken)

            // Sealed on this side of the wire, under this authority and this card.
            val envelope = sealPasswordEnvelope(newAuthority, finish.exportKey, identity)
            // Only the sealed envelope is sent. The export key never goes to the api.
            val rotationTx = api.recover(
                enrolmentToken,
                newPublicKey,
                proof,
                identity,
                RecoveryEnvelope(
                    blob = envelope.blob,
                    wrap = envelope.wrap,
                    kdfAlg = envelope.kdf.alg,
                    kdfSalt = envelope.kdf.salt,
                    kdfInfo = envelope.kdf.info,
                    kdfVersion = envelope.kdf.version.toInt(),
                    envelopeVersion = envelope.envelopeVersion.toInt(),
                ),
            )

            // The card we ask the backend about and the card it opened. A rotation of any other card
            // is refused.
            if (rotationTx.identityAddress != identity) {
                // Refused before anything is signed, so the new key never authorises a rotation of
                // another card.
                throw NotTheTransaction("the backend opened a rotation of a different card")
            }

            // Returned only once the rotation is confirmed. From here the caller owns the key and
            // must close it.
            return Opened(
                key = newAuthority,
                identity = identity,
                signature = sendRotation(rotationTx.rotationTx, identity, newAuthority),
            )
        } catch (error: Exception) {
            // Any failure, including NotTheTransaction, closes the unused key before the error is
            // rethrown unchanged.
            newAuthority.close()
            throw error
        }
    }

    /**
     * Check the rotation against the expected card, authority and vault program, then sign and send it.
     */
    @Throws(NotTheTransaction::class)
    internal fun sendRotation(rotationTx: String, identity: String, authority: SigningKey): String {
        val checked = try {
            checkSponsoredRotation(
                transaction = decode(rotationTx),
                identity = identity,
                newAuthority = authority.publicKey(),
                vaultProgramId = vaultProgramId,
            )
        } catch (error: SponsoredException) {
            // Every refusal from the check becomes NotTheTransaction, so callers catch one type
            // and nothing is signed.
            throw NotTheTransaction(error.message ?: error.javaClass.simpleName, error)
        }
        // This signs the checked message rather than the backend's raw string, along with the
        // cosignatures the check returned.
        return signAndSend(rpc, checked.message, checked.cosignatures, SoftwareSigner(authority))
    }

    /**
     * Finalise the rotation of [identity]. Called before it is due, this throws `NotMaturedYet`.
     */
    fun finalize(identity: String): String = api.finalizeRecovery(identity)
}
