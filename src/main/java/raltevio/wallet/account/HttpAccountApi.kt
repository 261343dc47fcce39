/*
 * Implements AccountApi over Http. Handles are trimmed before both the availability query and the
 * claim. A USERNAME_TAKEN rejection of a claim becomes UsernameTaken. A sealed envelope is sent to
 * /keyvault as a single password wrap.
 */
package raltevio.wallet.account

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import raltevio.wallet.ffi.SealedEnvelope
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.RaltevioApi

class HttpAccountApi(
    private val http: Http = Http(),
) : AccountApi {
    override fun usernameAvailable(handle: String): Boolean {
        // The handle is trimmed, then URL-encoded, so its characters cannot alter the query
        // string; for example, a&b is sent as a%26b.
        val query =
            URLEncoder.encode(handle.trim(), StandardCharsets.UTF_8.name())
        // Only a value equal to boolean true counts as available; a missing key or any other value
        // reads as not available.
        return http.getJson("/profiles/username/available?handle=$query")["available"] == true
    }

    override fun claimUsername(
        handle: String,
        session: String,
    ) {
        try {
            http.putJsonWithSession("/profiles/username", mapOf("username" to handle.trim()), session)
        } catch (rejected: ApiException.Rejected) {
            // Only the taken code is remapped, with the original rejection kept as the cause;
            // every other rejection is rethrown unchanged, and other exceptions pass through
            // untouched.
            if (rejected.errorCode == "USERNAME_TAKEN") {
                throw UsernameTaken(rejected)
            }
            throw rejected
        }
    }

    override fun storePasswordEnvelope(
        identityAddress: String,
        sealed: SealedEnvelope,
        session: String,
    ) {
        // Insertion-ordered maps keep the fields in the order written here. The wraps list holds
        // exactly one entry, keyed by the password credential id derived from identityAddress, and
        // the kdf version is sent as an Int.
        http.putJsonWithSession(
            "/keyvault",
            linkedMapOf(
                "blob" to sealed.blob,
                "identity_address" to identityAddress,
                "envelope_version" to sealed.envelopeVersion,
                "wraps" to
                    listOf(
                        linkedMapOf(
                            "credential_id" to RaltevioApi.passwordCredentialId(identityAddress),
                            "wrap" to sealed.wrap,
                            "kdf" to
                                linkedMapOf(
                                    "alg" to sealed.kdf.alg,
                                    "salt" to sealed.kdf.salt,
                                    "info" to sealed.kdf.info,
                                    "version" to sealed.kdf.version.toInt(),
                                ),
                            "factor" to "password",
                        ),
                    ),
            ),
            session,
        )
    }
}
