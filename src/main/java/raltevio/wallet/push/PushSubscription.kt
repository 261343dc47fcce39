package raltevio.wallet.push

import java.security.MessageDigest
import raltevio.wallet.verify.Base58

/**
 * The signed claims that attach and remove an endpoint at the delivery service,
 * and the request bodies that carry them.
 */
object PushSubscription {
    /**
     * Lower-case hex SHA-256 over the UTF-8 parts, with a zero byte between parts.
     */
    internal fun digest(vararg parts: String): String {
        val sha = MessageDigest.getInstance("SHA-256")
        parts.forEachIndexed { index, part ->
            if (index > 0) sha.update(0)
            sha.update(part.toByteArray(Charsets.UTF_8))
        }
        // Bytes are signed, so masking with 0xFF turns -1 into "ff" rather than a negative number.
        // The result is always 64 characters.
        return sha.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Everything a subscription claim asserts. [p256dh] and [auth] are the push
     * app's payload keys; a registration requires them.
     */
    data class Claim(
        val identity: String,
        val authority: String,
        val endpoint: String,
        val p256dh: String?,
        val auth: String?,
        val issuedAtSeconds: Long,
    )

    /**
     * The register claim commits to the payload keys as well as the endpoint. The
     * two keys are digested as separate parts, not concatenated, so neither can
     * absorb bytes from the other.
     */
    fun registrationClaim(claim: Claim): ByteArray {
        /**
         * Both keys are checked before any claim text is built, so a registration without them
         * never produces signable bytes.
         */
        val p256dh = claim.p256dh ?: throw IllegalArgumentException("a registration needs the push app's keys")
        val auth = claim.auth ?: throw IllegalArgumentException("a registration needs the push app's keys")

        /**
         * These exact labels, their order and the newline joins are the signed bytes. Changing any
         * of them changes what the signature covers. The endpoint appears only as a digest.
         */
        return listOf(
            "Raltevio push subscription",
            "Action: register",
            "Identity: ${claim.identity}",
            "Key: ${claim.authority}",
            "Endpoint: ${digest(claim.endpoint)}",
            "Keys: ${digest(p256dh, auth)}",
            "Issued At: ${claim.issuedAtSeconds}",
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * The removal claim omits the payload keys.
     */
    fun removalClaim(claim: Claim): ByteArray =
        listOf(
            "Raltevio push subscription",
            "Action: remove",
            "Identity: ${claim.identity}",
            "Key: ${claim.authority}",
            "Endpoint: ${digest(claim.endpoint)}",
            "Issued At: ${claim.issuedAtSeconds}",
        ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /** Request body for a registration. */
    fun registerBody(claim: Claim, signature: ByteArray): Map<String, Any?> =
        mapOf(
            "identity" to claim.identity,
            "authority" to claim.authority,
            "endpoint" to claim.endpoint,
            "p256dh" to claim.p256dh,
            "auth" to claim.auth,
            "issued_at" to claim.issuedAtSeconds,
            "signature" to Base58.encode(signature),
        )

    /** Request body for a removal. */
    fun removeBody(claim: Claim, signature: ByteArray): Map<String, Any> =
        mapOf(
            "identity" to claim.identity,
            "authority" to claim.authority,
            "endpoint" to claim.endpoint,
            "issued_at" to claim.issuedAtSeconds,
            "signature" to Base58.encode(signature),
        )
}
