/*
 * Wraps an Http client around three JSON endpoints of a password login and key-vault flow.
 * passwordLoginStart sends a base64url-encoded request and returns the decoded server response
 * plus an opaque state string. passwordLoginFinish sends that state back with a finalization
 * message and returns an identity and unlock token. keyvaultLookup then uses an identity address
 * and that token to fetch the vault envelope, so each step takes values returned by the one
 * before.
 */
package raltevio.wallet.net

import raltevio.wallet.ffi.KdfParams

/**
 * The REST surface the wallet talks to. Each function is one endpoint,
 * parsing the JSON response into the protocol types.
 */
class RaltevioApi(private val http: Http = Http()) {

    data class LoginStarted(val response: ByteArray, val state: String) {
        // Structural equality would ignore the ByteArray contents, so compare the bytes explicitly.
        override fun equals(other: Any?): Boolean =
            other is LoginStarted && response.contentEquals(other.response) && state == other.state
        override fun hashCode(): Int = 31 * response.contentHashCode() + state.hashCode()
        /**
         * Only the byte count is printed, so neither the response bytes nor the state string
         * appear in the text form.
         */
        override fun toString(): String = "LoginStarted(${response.size} bytes)"
    }
    data class LoginFinished(val identity: String, val unlockToken: String)
    data class VaultEnvelope(
        val walletAddress: String,
        val identityAddress: String,
        val blob: String,
        val wrap: String,
        val kdf: KdfParams,
        val factor: String,
        val envelopeVersion: Int,
    )

    companion object {
        /**
         * The vault is keyed by this derived id, e.g. identity address "abc" becomes
         * "password:abc".
         */
        fun passwordCredentialId(identityAddress: String): String = "password:$identityAddress"

        /** Encodes with the unpadded URL-safe base64 alphabet. */
        fun base64Url(bytes: ByteArray): String =
            java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /**
         * Decode failures are rethrown as JsonException naming the field, so a bad response gives
         * the caller the same exception type as a missing field.
         */
        fun decodeBase64Url(value: String, field: String): ByteArray = try {
            java.util.Base64.getUrlDecoder().decode(value)
        } catch (e: IllegalArgumentException) {
            throw JsonException("'$field' is not unpadded base64url", e)
        }
    }

    /** POST /auth/password/login/start. */
    fun passwordLoginStart(username: String, request: ByteArray): LoginStarted {
        // The username is trimmed before sending, while the request bytes go out exactly as given
        // after base64url encoding.
        val json = http.postJson(
            "/auth/password/login/start",
            mapOf("request" to base64Url(request), "username" to username.trim()),
        )
        return LoginStarted(
            response = decodeBase64Url(json.requireString("response"), "response"),
            state = json.requireString("state"),
        )
    }

    /** POST /auth/password/login/finish → the identity + unlock token. */
    fun passwordLoginFinish(state: String, finalization: ByteArray): LoginFinished {
        val json = http.postJson(
            "/auth/password/login/finish",
            mapOf(
                "state" to state,
                "finalization" to base64Url(finalization),
            ),
        )
        // The snake_case "unlock_token" key maps to unlockToken, which keyvaultLookup later
        // expects.
        return LoginFinished(
            identity = json.requireString("identity"),
            unlockToken = json.requireString("unlock_token"),
        )
    }

    /**
     * POST /keyvault/lookup → the vault envelope.
     */
    fun keyvaultLookup(identityAddress: String, unlockToken: String): VaultEnvelope {
        val json = http.postJson(
            "/keyvault/lookup",
            mapOf(
                "credential_id" to passwordCredentialId(identityAddress),
                "unlock_token" to unlockToken,
            ),
        )
        // The kdf parameters sit in a nested object, and its integer version is converted to UInt
        // for KdfParams.
        val kdf = json.requireObject("kdf")
        return VaultEnvelope(
            walletAddress = json.requireString("wallet_address"),
            identityAddress = json.requireString("identity_address"),
            blob = json.requireString("blob"),
            wrap = json.requireString("wrap"),
            kdf = KdfParams(
                alg = kdf.requireString("alg"),
                salt = kdf.requireString("salt"),
                info = kdf.requireString("info"),
                version = kdf.requireInt("version").toUInt(),
            ),
            factor = json.requireString("factor"),
            envelopeVersion = json.requireInt("envelope_version"),
        )
    }

}
