package raltevio.wallet.you

import java.io.IOException
import java.util.Base64
import raltevio.wallet.ffi.SponsoredException
import raltevio.wallet.ffi.SponsoredMessage
import raltevio.wallet.ffi.checkSponsoredWithdraw
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.verify.awaitLanded
import raltevio.wallet.verify.signAndSend

/**
 * Moving money *out* of the vault.
 *
 * It asks the API to build the withdrawal, checks the answer against
 * what was asked and against the transaction bytes before a signer
 * ever sees it, signs it on the device, sends it together with the
 * co-signatures that came back, and reports whether it landed.
 */
class PurseWithdrawals(
    private val api: YouApi,
    private val gate: SessionGate,
    private val rpc: SolanaRpc,
) : PurseTopUp {

    /** Ask for the withdrawal and check the answer, without signing
     *  the transaction. */
    @Throws(IOException::class)
    fun quote(
        signer: AccountSigner,
        identity: String,
        amount: ULong,
        destination: String = signer.address,
    ): Quoted {
        // Checked first, so a network without the mint fails before any sign-in is asked for.
        val mint = Endpoints.BONN_MINT
            ?: throw IOException("no \$BONN on this network yet")
        // Interactive, so a hardware signer may be asked to sign in here and the gate never
        // refuses with NeedsDevice.
        val quote = gate.run(signer, interactive = true) {
            api.buildWithdraw(amount, destination, it)
        }

        // The API's answer is not trusted either: it must be for this
        // destination and amount, and net plus fee must come to the
        // amount.
        if (!(quote.destination == destination &&
                quote.amount == amount &&
                quote.net + quote.fee == amount)) {
            throw YouController.NotWhatWasAsked(
                "the withdrawal quote is not for what was asked")
        }
        // A payload that is not base64 is reported as a mismatch, like every other mismatch, not
        // as a decoding error.
        val message = try {
            Base64.getDecoder().decode(quote.transaction)
        } catch (_: IllegalArgumentException) {
            throw YouController.NotWhatWasAsked("the transaction was not base64")
        }
        // The bytes are what gets signed, so they are checked against signer, identity,
        // destination, amount, vault program and mint, not just the quote's fields.
        val checked = try {
            checkSponsoredWithdraw(
                message, signer.address, identity, destination, amount,
                Endpoints.RALTEVIO_VAULT_PROGRAM_ID, mint,
            )
        } catch (e: SponsoredException) {
            // Falls back to the exception's class name when it carries no message.
            throw YouController.NotWhatWasAsked(e.message ?: e::class.java.simpleName)
        }
        return Quoted(quote, checked)
    }

    /** Sign, send, and hear whether it landed. */
    @Throws(IOException::class)
    fun send(quoted: Quoted, signer: AccountSigner): Pair<String, Boolean> {
        // The user's signature is made here, on the device, and sent
        // along with the co-signatures from the checked quote.
        val signature = signAndSend(rpc, quoted.checked.message, quoted.checked.cosignatures, signer)
        // Waits by calling Thread::sleep between up to LANDING_POLLS polls, so this blocks the
        // calling thread.
        return signature to awaitLanded(rpc, signature, LANDING_POLLS, Thread::sleep)
    }

    /** The one-call form the purse card runs: quote, sign on the
     *  device, send, and fail if it did not land. */
    @Throws(IOException::class)
    override fun move(signer: AccountSigner, identity: String, gross: ULong): String {
        // The quote goes to the default destination, the signer's own address.
        val (signature, landed) = send(quote(signer, identity, gross), signer)
        // The signature rides on the error so the sent transaction can still be looked up.
        if (!landed) throw MoveNotLanded(signature)
        return signature
    }

    /** The checked quote, between being shown and being signed. */
    data class Quoted(val quote: WithdrawQuote, val checked: SponsoredMessage)

    private companion object { const val LANDING_POLLS = 30 }
}
