package raltevio.wallet.verify

import raltevio.wallet.account.AccountApi
import raltevio.wallet.ffi.OpaqueException
import raltevio.wallet.ffi.RegistrationFinish
import raltevio.wallet.ffi.sealPasswordEnvelope
import raltevio.wallet.ffi.startPasswordRegistration
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.JsonException
import raltevio.wallet.signer.TextSigner

/** Enrols a new account, optionally with a password, and prepares its pass for landing. */
class Enrolment(
    private val api: VerificationApi,
    private val landing: PassLanding,
    private val accounts: AccountApi,
) {
    class Prepared(
        val pass: PassLanding.Prepared,
        /** The wallet address returned by enrolment. */
        val wallet: String,
        /** Session cookie returned by enrolment, if any. */
        val sessionCookie: String?,
        /**
         * Whether the password export-key envelope was stored; null when no password
         * was set, false when there was no session or storing it failed.
         */
        val envelopeStored: Boolean?,
    )

    @Throws(OpaqueException::class, ApiException.Rejected::class, JsonException::class, CheckRefused::class)
    fun prepare(
        enrolmentToken: String,
        account: NewAccount,
    ): Prepared {
        val address = account.signer.address
        /**
         * The cast throws for any signer that is not a TextSigner, before any request is sent.
         */
        val proof = raltevio.wallet.verify.proof(account.signer as TextSigner, enrolmentToken)
        var envelopeStored: Boolean? = null
        var finish: RegistrationFinish? = null

        /**
         * The password is registered before enrolComplete. The finish result is kept because its
         * export key can only be sealed once enrolComplete returns the identity address.
         */
        account.password?.let { password ->
            val start = startPasswordRegistration(password)
            val issued = api.passwordEnrolStart(start.request, address)
            val finished = start.registration.finish(directBuffer(issued))
            api.passwordEnrolFinish(finished.upload, address, proof.signature, enrolmentToken)
            finish = finished
        }

        val pass = api.enrolComplete(enrolmentToken, address, proof.signature, proof.format)
        val prepared =
            landing.prepare(pass.attestationTx, address, pass.refreshFeeBonn, pass.identityAddress)

        // Storing the envelope is best-effort: a failure does not fail the enrolment.
        finish?.let { finished ->
            envelopeStored =
                pass.sessionCookie?.let { cookie ->
                    runCatching {
                        // A null account key throws inside runCatching. That only makes
                        // envelopeStored false; the enrolment still succeeds.
                        val envelope =
                            sealPasswordEnvelope(checkNotNull(account.key), finished.exportKey, pass.identityAddress)
                        accounts.storePasswordEnvelope(pass.identityAddress, envelope, cookie)
                    }.isSuccess
                } ?: false
        }

        /**
         * envelopeStored stays null when no password was given, even if a session cookie came
         * back.
         */
        return Prepared(prepared, pass.walletAddress, pass.sessionCookie, envelopeStored)
    }
}
