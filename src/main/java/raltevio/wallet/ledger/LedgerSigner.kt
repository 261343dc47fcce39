package raltevio.wallet.ledger

import java.io.IOException
import raltevio.wallet.ffi.SignerSignature
import raltevio.wallet.ffi.TransactionException
import raltevio.wallet.ffi.messageSigners
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.TextSignature

/**
 * An account whose key lives on a Ledger.
 *
 * It signs nothing itself and holds nothing to sign with. Before the device
 * is asked for a signature it makes sure:
 *
 *  - that the message is not larger than the device will read, and
 *  - that the device in hand holds *this* account's key and not another's.
 *
 * It talks to the device through a [LedgerLink].
 */
class LedgerSigner(
    override val address: String,
    val path: LedgerPath,
    private val link: LedgerLink,
) : AccountSigner {

    override val hardware: Boolean
        get() = true

    @Throws(IOException::class)
    override fun signTransactionMessage(message: ByteArray): SignerSignature {
        // The size is checked before the message is parsed or the device is reached, so an
        // oversized message fails without the owner being asked for anything.
        if (message.size > SolanaApp.MAX_MESSAGE_BYTES) {
            throw LedgerException(
                LedgerProblem.TOO_LARGE,
                "the transaction is ${message.size} bytes and a Ledger takes at most " +
                    "${SolanaApp.MAX_MESSAGE_BYTES}",
            )
        }

        val signers = try {
            messageSigners(message)
        } catch (e: TransactionException) {
            // Parse failures surface as IOException, like the other refusals in this method, not
            // as TransactionException.
            throw IOException("not a transaction message: ${e.message}", e)
        }
        // The signer list comes from the message itself, so this check holds whatever the caller
        // claims the message is.
        if (address !in signers) {
            // Only sign a message that lists this account as a signer.
            throw IOException("this transaction does not ask $address to sign it")
        }

        val app = link.ready()
        // The key check comes before the sign request, so a Ledger holding a different key is
        // refused before the owner is asked to confirm anything.
        checkDevice(app)
        return SignerSignature(
            signer = address,
            signature = app.signTransactionMessage(path, message),
        )
    }

    override fun signText(text: String): TextSignature {
        // The limit applies to the whole envelope, not the text. The envelope adds an 85-byte
        // header, so text near the limit can fit while its envelope does not.
        val envelope = OffchainMessage.envelope(text, address)
        // An empty or oversized text has already been refused inside envelope, with
        // IllegalArgumentException rather than LedgerException.
        if (envelope.size > SolanaApp.MAX_MESSAGE_BYTES) {
            throw LedgerException(
                LedgerProblem.TOO_LARGE,
                "the message is ${envelope.size} bytes and a Ledger takes at most " +
                    "${SolanaApp.MAX_MESSAGE_BYTES}",
            )
        }
        val app = link.ready()
        checkDevice(app)
        return TextSignature(
            signature = app.signOffchainMessage(path, envelope),
            format = TextSignature.Format.OFFCHAIN,
        )
    }

    /**
     * Asks the device for its public key and refuses to sign if it is not the
     * one this account was imported with.
     */
    @Throws(LedgerException::class)
    private fun checkDevice(app: SolanaApp) {
        val onDevice = app.publicKey(path, confirmOnDevice = false)
        if (onDevice != address) {
            throw LedgerException(
                LedgerProblem.WRONG_DEVICE,
                "this Ledger holds $onDevice at $path, and this account's key here is $address",
            )
        }
    }
}
