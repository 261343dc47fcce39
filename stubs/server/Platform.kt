// Stand-in servers (stubs/server): the platform backend's sign-in, the password sign-in
// and key vault (§3.2, exchange as stubs/FORMATS.md fixes it) and usernames (§3.3), with the
// identities they serve. Who acts for an identity is read from the stand-in ledger (its card and key
// links); what only the platform keeps (username, password record, key vault) is in memory.
package stubs.server

/** The platform's accounts: sessions, and per identity its username, password record and key vault envelope. */
class Platform(private val ledger: Ledger, private val verifier: String, private val scans: Scans) {
    /** What the platform keeps for one identity. */
    class Identity(val address: String) {
        var username: String? = null
        var password: PasswordRecord? = null
        /** The stored envelope: blob, envelope_version, and each wrap by credential id. */
        var vault: Vault? = null
    }

    class PasswordRecord(val salt: ByteArray, val publicKey: ByteArray)

    class Vault(val blob: String, val envelopeVersion: Long, val wraps: Map<String, Map<String, Any?>>)

    /** A passed check that may enrol: bound to an identity when the person already has one. */
    class Enrolment(val identity: String?, val expires: Long) {
        /** A password registered before the identity exists: the wallet it is for, and the record. */
        var pendingPassword: Pair<String, PasswordRecord>? = null
    }

    private class Challenge(val wallet: String, val message: String, val expires: Long)
    private class Login(val identity: Identity?, val request: ByteArray, val response: ByteArray, val publicKey: ByteArray, val expires: Long)
    private class Unlock(val identity: String, val expires: Long)

    val identities = LinkedHashMap<String, Identity>()
    /** Wallets whose first pass the platform has built, by identity, until the pass lands on the ledger. */
    val enrolled = HashMap<String, String>()
    val enrolments = HashMap<String, Enrolment>()
    private val challenges = HashMap<String, Challenge>()
    private val sessions = HashMap<String, String>()
    private val logins = HashMap<String, Login>()
    private val unlocks = HashMap<String, Unlock>()

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "POST /auth/challenge" to ::challenge,
        "POST /auth/verify" to ::verify,
        "GET /auth/me" to ::me,
        "POST /auth/password/enrol/start" to ::enrolStart,
        "POST /auth/password/enrol/finish" to ::enrolFinish,
        "POST /auth/password/login/start" to ::loginStart,
        "POST /auth/password/login/finish" to ::loginFinish,
        "PUT /keyvault" to ::storeVault,
        "POST /keyvault/lookup" to ::lookupVault,
        "GET /profiles/username/available" to ::usernameAvailable,
        "PUT /profiles/username" to ::claimUsername,
    )

    private fun now() = System.currentTimeMillis()

    private fun token(): String = B64Url.encode(Crypto.randomBytes(32))

    // Sign-in with a wallet key

    private fun challenge(call: Call): Map<String, Any?> {
        val wallet = call.body.address("wallet_address")
        val nonce = Base58.encode(Crypto.randomBytes(16))
        val message = "$PLATFORM_ORIGIN wants you to sign in with your Solana account:\n$wallet\n\n" +
            "Nonce: $nonce\nIssued At: ${now() / 1000}"
        challenges[nonce] = Challenge(wallet, message, now() + CHALLENGE_MILLIS)
        return mapOf("nonce" to nonce, "message" to message)
    }

    private fun verify(call: Call): Map<String, Any?> {
        val wallet = call.body.address("wallet_address")
        val message = call.body.text("message")
        val challenge = challenges.remove(call.body.text("nonce"))
        if (challenge == null || challenge.expires < now()) refuse(401, "CHALLENGE_EXPIRED", "the nonce was not issued, was used or has expired")
        if (challenge.wallet != wallet || challenge.message != message) refuse(401, "CHALLENGE_MISMATCH", "the message is not the one issued for this wallet")
        checkSignature(wallet, message, call.body)
        startSession(call, wallet)
        return mapOf("wallet_address" to wallet)
    }

    /** A new session for [wallet], set as the answer's cookie. */
    fun startSession(call: Call, wallet: String) {
        val session = token()
        sessions[session] = wallet
        call.setCookie = "${Call.SESSION_COOKIE}=$session; Path=/; Max-Age=86400; Secure; HttpOnly; SameSite=Lax"
    }

    /** Refuses unless the body's `signature` is [wallet]'s over [text], bare or in the off-chain envelope. */
    fun checkSignature(wallet: String, text: String, body: Map<String, Any?>) {
        val signature = runCatching { Base58.decode(body.text("signature")) }.getOrNull()
            ?: refuse(400, "BAD_REQUEST", "'signature' is not base58")
        val signed = when (body["signature_format"]) {
            null -> text.toByteArray()
            "offchain" -> offchainEnvelope(wallet, text)
            else -> refuse(400, "BAD_REQUEST", "unknown signature_format")
        }
        if (!Crypto.verify(Base58.decode(wallet), signed, signature)) refuse(401, "BAD_SIGNATURE", "the signature does not verify")
    }

    /** The wallet a session cookie stands for; no session or an unknown one is a 401. */
    fun wallet(call: Call): String =
        call.session?.let { sessions[it] } ?: refuse(401, "UNAUTHENTICATED", "no session or an expired one")

    /** The identity [wallet] acts for on the ledger: its key link names one whose card lists it. */
    fun identityOf(wallet: String): Identity? {
        val link = ledger.account(Product.keyLinkAddress(wallet))?.takeIf { it.owner == Product.VAULT && it.data.size == 65 }
            ?: return enrolled[wallet]?.let { identities.getOrPut(it) { Identity(it) } }
        val identity = Base58.encode(link.data.copyOfRange(33, 65))
        val card = Product.Card.read(ledger.account(identity)) ?: return null
        return if (wallet in card.authorities()) identities.getOrPut(identity) { Identity(identity) } else null
    }

    private fun me(call: Call): Map<String, Any?> {
        val wallet = wallet(call)
        val identity = identityOf(wallet)
        return buildMap {
            put("wallet_address", wallet)
            identity?.let { put("identity_address", it.address) }
            identity?.username?.let { put("username", it) }
        }
    }

    // Password sign-in (stubs/FORMATS.md, "Password sign-in")

    private fun enrolStart(call: Call): Map<String, Any?> {
        call.body.address("wallet_address")
        val request = B64Url.decode(call.body.text("request"), "request")
        if (!request.contentEquals(byteArrayOf(REGISTRATION_REQUEST))) refuse(400, "MALFORMED", "not a registration request")
        return mapOf("response" to B64Url.encode(byteArrayOf(REGISTRATION_RESPONSE) + Crypto.randomBytes(32)))
    }

    private fun enrolFinish(call: Call): Map<String, Any?> {
        val wallet = call.body.address("wallet_address")
        val upload = B64Url.decode(call.body.text("upload"), "upload")
        if (upload.size != 65 || upload[0] != REGISTRATION_UPLOAD) refuse(400, "MALFORMED", "not a registration upload")
        val token = call.body.text("enrolment_token")
        // A passed recovery check's token enrols the new key's password too; the recovery spends it.
        val enrolment = enrolments[token]?.takeIf { it.expires > now() }
            ?: scans.live(token, Verification.RECOVER)?.let { Enrolment(it, now() + ENROLMENT_MILLIS).also { e -> enrolments[token] = e } }
            ?: refuse(401, "ENROLMENT_TOKEN_INVALID", "the enrolment token is unknown or expired")
        checkSignature(wallet, enrolmentProof(token, wallet), call.body - "signature_format")
        val record = PasswordRecord(upload.copyOfRange(1, 33), upload.copyOfRange(33, 65))
        val identity = identityOf(wallet)?.takeIf { it.address == enrolment.identity }
        if (identity != null) identity.password = record else enrolment.pendingPassword = wallet to record
        return emptyMap()
    }

    private fun loginStart(call: Call): Map<String, Any?> {
        val request = B64Url.decode(call.body.text("request"), "request")
        if (request.size != 33 || request[0] != LOGIN_REQUEST) refuse(400, "MALFORMED", "not a login request")
        val username = call.body.text("username").trim()
        val identity = identities.values.firstOrNull { it.username.equals(username, ignoreCase = true) && it.password != null }
        // An unknown name gets a made-up record, so the answer does not tell names apart.
        val record = identity?.password ?: PasswordRecord(Crypto.randomBytes(32), Crypto.randomBytes(32))
        val response = byteArrayOf(LOGIN_RESPONSE) + record.salt + record.publicKey + Crypto.randomBytes(32)
        val state = token()
        logins[state] = Login(identity, request, response, record.publicKey, now() + CHALLENGE_MILLIS)
        return mapOf("response" to B64Url.encode(response), "state" to state)
    }

    private fun loginFinish(call: Call): Map<String, Any?> {
        val login = logins.remove(call.body.text("state"))?.takeIf { it.expires > now() }
            ?: refuse(401, "LOGIN_FAILED", "the login state is unknown, used or expired")
        val finalization = B64Url.decode(call.body.text("finalization"), "finalization")
        if (finalization.size != 65 || finalization[0] != LOGIN_FINALIZATION) refuse(400, "MALFORMED", "not a login finalization")
        val signed = LOGIN_CONTEXT + login.request + login.response
        if (login.identity == null || !Crypto.verify(login.publicKey, signed, finalization.copyOfRange(1, 65))) {
            refuse(401, "LOGIN_FAILED", "wrong username or password")
        }
        val unlock = token()
        unlocks[unlock] = Unlock(login.identity.address, now() + CHALLENGE_MILLIS)
        return mapOf("identity" to login.identity.address, "unlock_token" to unlock)
    }

    // Key vault

    private fun storeVault(call: Call): Map<String, Any?> {
        val wallet = wallet(call)
        val identity = identityOf(wallet)?.takeIf { it.address == call.body.text("identity_address") }
            ?: refuse(403, "NOT_AUTHORITY", "this session does not act for that identity")
        val wraps = (call.body["wraps"] as? List<*>)?.map {
            @Suppress("UNCHECKED_CAST")
            val wrap = it as? Map<String, Any?> ?: refuse(400, "BAD_REQUEST", "a wrap is not an object")
            wrap.text("credential_id"); wrap.text("wrap"); wrap.text("factor")
            val kdf = wrap["kdf"] as? Map<*, *> ?: refuse(400, "BAD_REQUEST", "a wrap has no kdf")
            @Suppress("UNCHECKED_CAST")
            (kdf as Map<String, Any?>).run { text("alg"); text("salt"); text("info"); whole("version") }
            wrap
        } ?: refuse(400, "BAD_REQUEST", "'wraps' is not a list")
        identity.vault = Vault(call.body.text("blob"), call.body.whole("envelope_version"), wraps.associateBy { it["credential_id"] as String })
        return mapOf("identity_address" to identity.address)
    }

    private fun lookupVault(call: Call): Map<String, Any?> {
        val credential = call.body.text("credential_id")
        val unlock = unlocks[call.body.text("unlock_token")]?.takeIf { it.expires > now() }
            ?: refuse(401, "UNLOCK_TOKEN_INVALID", "the unlock token is unknown or expired")
        val identity = identities.getValue(unlock.identity)
        val vault = identity.vault
        val wrap = vault?.wraps?.get(credential)
        if (credential != "password:${identity.address}" || vault == null || wrap == null) refuse(404, "NOT_FOUND", "no envelope for that credential")
        return mapOf(
            "wallet_address" to Product.Card.read(ledger.account(identity.address))?.authority,
            "identity_address" to identity.address,
            "blob" to vault.blob,
            "wrap" to wrap["wrap"],
            "kdf" to wrap["kdf"],
            "factor" to wrap["factor"],
            "envelope_version" to vault.envelopeVersion,
        )
    }

    // Usernames

    private fun taken(name: String, by: Identity? = null) =
        identities.values.any { it !== by && it.username.equals(name, ignoreCase = true) }

    private fun usernameAvailable(call: Call): Map<String, Any?> {
        val handle = call.query["handle"].orEmpty().trim()
        return mapOf("available" to (USERNAME.matches(handle) && !taken(handle)))
    }

    private fun claimUsername(call: Call): Map<String, Any?> {
        val identity = identityOf(wallet(call)) ?: refuse(403, "NO_IDENTITY", "this wallet has no identity")
        val name = call.body.text("username").trim()
        if (!USERNAME.matches(name)) refuse(400, "INVALID_USERNAME", "3 to 30 letters, '_' or '-'")
        if (taken(name, by = identity)) refuse(409, "USERNAME_TAKEN", "that username is taken")
        identity.username = name
        return mapOf("username" to name)
    }

    // Set-up

    /**
     * Makes an identity that [wallet] acts for, as a passed first check does (its card, key link and
     * pass on the ledger), with an enrolment token of that check; returns both.
     */
    fun register(wallet: String, username: String?, passSeconds: Long? = null): Pair<Identity, String> {
        require(Base58.address(wallet) != null) { "$wallet is not an address" }
        require(username == null || (USERNAME.matches(username) && !taken(username))) { "username $username is not free" }
        val identity = Identity(Product.register(ledger, wallet, verifier, passSeconds ?: Product.PASS_VALIDITY_SECONDS)).also { it.username = username }
        identities[identity.address] = identity
        return identity to issueEnrolment(identity.address)
    }

    /** A fresh enrolment token, as a passed check gives one. */
    fun issueEnrolment(identity: String?): String =
        token().also { enrolments[it] = Enrolment(identity, now() + ENROLMENT_MILLIS) }

    companion object {
        const val PLATFORM_ORIGIN = "https://platform-dev.ledgerline.example"
        const val CHALLENGE_MILLIS = 5 * 60_000L
        const val ENROLMENT_MILLIS = 30 * 60_000L
        const val REGISTRATION_REQUEST: Byte = 1
        const val REGISTRATION_RESPONSE: Byte = 2
        const val REGISTRATION_UPLOAD: Byte = 3
        const val LOGIN_REQUEST: Byte = 4
        const val LOGIN_RESPONSE: Byte = 5
        const val LOGIN_FINALIZATION: Byte = 6
        val LOGIN_CONTEXT = "raltevio password login v1".toByteArray()
        val USERNAME = Regex("^[A-Za-z_-]{3,30}$")

        /** The text an enrolment proof signs (the app's `verify/VerificationApi.kt`). */
        fun enrolmentProof(token: String, wallet: String) = "Raltevio identity enrolment\nToken: $token\nAddress: $wallet"

        /** Solana's off-chain message envelope (version 0, one signer) around [text], as a Ledger signs it. */
        fun offchainEnvelope(signer: String, text: String): ByteArray {
            val body = text.toByteArray()
            val ascii = text.all { it == '\n' || it in ' '..'~' }
            return byteArrayOf(0xff.toByte()) + "solana offchain".toByteArray() + byteArrayOf(0) + ByteArray(32) +
                byteArrayOf(if (ascii) 0 else 1, 1) + Base58.decode(signer) +
                byteArrayOf(body.size.toByte(), (body.size shr 8).toByte()) + body
        }
    }
}
