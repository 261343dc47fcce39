package raltevio.wallet.you

import java.io.IOException
import java.util.Base64
import raltevio.wallet.ffi.SponsoredException
import raltevio.wallet.ffi.SponsoredMessage
import raltevio.wallet.ffi.checkSponsoredMoveToBalance
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.verify.awaitLanded
import raltevio.wallet.verify.signAndSend

/**
 * Fund the balance purse ("Transfer to balance"). The server builds a
 * sponsored move; [plan] checks it against the locally read identity and the
 * mint before anything is signed.
 */
class BalanceDeposits(
    private val api: YouApi,
    private val gate: SessionGate,
    private val rpc: SolanaRpc,
    // The $BONN mint of the active network; null when there is none.
    private val mint: String? = Endpoints.BONN_MINT,
) {
    /** A checked move, ready to sign. */
    data class Planned(
        val amount: ULong,
        val checked: SponsoredMessage,
    )

    /**
     * Build a move of [amount] to the balance purse and CHECK the build against
     * what was asked before any signature.
     */
    @Throws(IOException::class)
    fun plan(
        signer: AccountSigner,
        identity: String,
        amount: ULong,
    ): Planned {
        /**
         * Fails before any session is opened or anything is built.
         */
        val mint = this.mint ?: throw IOException("no \$BONN on this network yet")
        val built =
            gate.run(signer, interactive = true) { session ->
                api.buildMoveToBalance(amount, session)
            }
        /**
         * Rejects a build for another key or amount before its bytes are even decoded.
         */
        if (built.key != signer.address || built.amount != amount) {
            throw YouController.NotWhatWasAsked("the move is not for what was asked")
        }
        val wire =
            try {
                // Bad base64 surfaces as NotWhatWasAsked rather than IllegalArgumentException.
                Base64.getDecoder().decode(built.transaction)
            } catch (e: IllegalArgumentException) {
                throw YouController.NotWhatWasAsked("the transaction was not base64")
            }
        val checked =
            try {
                // The wire bytes are checked locally against signer, identity, amount and mint;
                // only this checked result is ever signed.
                checkSponsoredMoveToBalance(wire, signer.address, identity, amount, mint)
            } catch (e: SponsoredException) {
                // Falls back to the exception's class name when it carries no message.
                throw YouController.NotWhatWasAsked(e.message ?: e.javaClass.simpleName)
            }
        return Planned(amount, checked)
    }

    /** Signs and submits the checked move; returns its signature and whether it landed. */
    @Throws(IOException::class)
    fun send(
        planned: Planned,
        signer: AccountSigner,
    ): Pair<String, Boolean> {
        val signature = signAndSend(rpc, planned.checked.message, planned.checked.cosignatures, signer)
        // False means not seen landing within LANDING_POLLS checks; the signature is still
        // returned.
        return signature to awaitLanded(rpc, signature, LANDING_POLLS, Thread::sleep)
    }

    private companion object {
        /**
         * Number of landing checks before send reports the move as not landed.
         */
        const val LANDING_POLLS = 30
    }
}
