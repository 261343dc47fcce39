package raltevio.wallet.verify

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Base64

import raltevio.wallet.ffi.SignerSignature
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.assembleTransaction
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.SoftwareSigner
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.signer.TransactionSigner

/**
 * The enrolment proof: a signature over [VerificationApi.enrolmentProofMessage] for this token and
 * the signer's own address, Base58-encoded, together with the signature's format.
 */
fun proof(signer: TextSigner, enrolmentToken: String): Proof {
    // The format is sent alongside the signature so the verifier knows how to check it.
    val text = VerificationApi.enrolmentProofMessage(enrolmentToken, signer.address)
    val signed = signer.signText(text)
    return Proof(Base58.encode(signed.signature), signed.format.wire)
}

/** Software-key convenience that returns only the Base58 signature. */
fun proof(key: SigningKey, enrolmentToken: String): String =
    proof(SoftwareSigner(key) as TextSigner, enrolmentToken).signature

/**
 * The buffer holds a copy of bytes. The flip sets the limit to its size and the position to zero,
 * so a reader sees every byte.
 */
internal fun directBuffer(bytes: ByteArray): ByteBuffer =
    ByteBuffer.allocateDirect(bytes.size).apply {
        put(bytes)
        (this as Buffer).flip()
    }

/**
 * Malformed base64 surfaces as NotTheTransaction, with the decoder's exception kept as its cause.
 */
@Throws(NotTheTransaction::class)
internal fun decode(base64: String): ByteArray = try {
    Base64.getDecoder().decode(base64)
} catch (e: IllegalArgumentException) {
    throw NotTheTransaction("the transaction was not base64", e)
}

/**
 * Sign [message] with [signer], assemble it with [cosignatures] and send it.
 *
 * Throws [NotTheTransaction] if the assembled transaction still lacks signers; otherwise returns
 * what the RPC answers for the sent transaction.
 */
fun signAndSend(
    rpc: SolanaRpc,
    message: ByteArray,
    cosignatures: List<SignerSignature>,
    signer: TransactionSigner,
): String {
    val signature = signer.signTransactionMessage(message)
    // The wallet's own signature is added after the given cosignatures.
    val assembled = assembleTransaction(message, cosignatures + SignerSignature(signature.signer, signature.signature))
    // Nothing is sent while any signer is missing, and the exception names each one.
    if (assembled.missingSigners.isNotEmpty()) {
        throw NotTheTransaction("it still needs ${assembled.missingSigners.joinToString()} to sign")
    }
    return rpc.sendTransaction(Base64.getEncoder().encodeToString(assembled.transaction))
}

/**
 * Poll a submitted transaction's status up to [attempts] times: false as soon as it reports an
 * error, true once it succeeded, and false if neither happens. A failed status lookup counts as
 * not landed yet.
 */
fun awaitLanded(
    rpc: SolanaRpc,
    signature: String,
    attempts: Int,
    sleep: (Long) -> Unit,
): Boolean {
    // If attempts is zero or negative, nothing is asked and the result is false.
    repeat(attempts) {
        // A lookup that throws and an unknown status both give null, which counts as still
        // pending.
        val status = runCatching { rpc.getSignatureStatus(signature) }.getOrNull()
        // An error is checked first, so it decides the result even if success is also set.
        if (status?.error != null) return false
        if (status?.succeeded == true) return true
        // This also sleeps after the last attempt, so 5 attempts wait about 5 s before returning
        // false.
        sleep(POLL_MILLIS)
    }
    return false
}

private const val POLL_MILLIS = 1000L
