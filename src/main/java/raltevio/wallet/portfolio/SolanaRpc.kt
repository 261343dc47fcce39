package raltevio.wallet.portfolio

import java.io.IOException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON-RPC calls against a Solana node.
 */
class SolanaRpc(
    private val transport: HttpTransport,
    private val url: String = Endpoints.RPC_URL,
) {
    /**
     * Lamports held by one account.
     */
    fun getBalance(address: String): Long {
        val params = JSONArray().put(address)
        val result = call("getBalance", params)
        // A missing or JSON-null value throws rather than reading as a zero balance.
        if (!result.has("value") || result.isNull("value")) {
            throw RpcException("getBalance answered without a value")
        }
        return result.getLong("value")
    }

    /**
     * The data of every token account [owner] holds under [programId].
     */
    @Throws(JSONException::class, RpcException::class)
    fun getTokenAccounts(owner: String, programId: String): List<ByteArray> =
        getTokenAccountsWithAddress(owner, programId).map { it.data }

    /**
     * Every token account [owner] holds under [programId], with the address each one was found at.
     */
    @Throws(JSONException::class, RpcException::class)
    fun getTokenAccountsWithAddress(owner: String, programId: String): List<OwnedAccount> {
        val params = JSONArray()
            .put(owner)
            .put(JSONObject().put("programId", programId))
            .put(JSONObject().put("encoding", "base64"))
        val result = call("getTokenAccountsByOwner", params)
        val value = result.optJSONArray("value")
            ?: throw RpcException("getTokenAccountsByOwner answered without a value array")
        // One bad entry fails the whole call instead of being dropped, so a holding is never
        // silently left out of the list.
        return (0 until value.length()).map { i ->
            val entry = value.getJSONObject(i)
            val address = entry.optString("pubkey")
            // optString returns "" for an absent key, so this also catches a missing pubkey.
            if (address.isEmpty()) throw RpcException("a token account came back with no address")
            val account = entry.getJSONObject("account")
            val data = accountData(account)
                ?: throw RpcException("a token account came back with no data")
            OwnedAccount(address, data)
        }
    }

    /**
     * The raw bytes of one account, or null when nothing lives at it.
     */
    @Throws(RpcException::class)
    fun getAccountData(address: String): ByteArray? = getAccount(address)?.data

    /**
     * One account, data and owning program. Null when it does not exist or carries no data.
     */
    @Throws(RpcException::class)
    fun getAccount(address: String): AccountInfo? {
        val params = JSONArray().put(address).put(JSONObject().put("encoding", "base64"))
        val account = call("getAccountInfo", params).opt("value")
        // A missing account comes back as JSON null, which opt returns as JSONObject.NULL; that is
        // not a JSONObject, so it maps to null.
        return if (account is JSONObject) accountInfo(account) else null
    }

    /**
     * The raw bytes of several accounts at once, aligned to the input order. A null entry is an
     * account that does not exist.
     */
    fun getMultipleAccountData(addresses: List<String>): List<ByteArray?> =
        getMultipleAccounts(addresses).map { it?.data }

    /**
     * Several accounts at once, with owner, aligned to the input order. Null entries are accounts
     * that do not exist. More than [MAX_ACCOUNTS_PER_CALL] addresses are split across calls.
     */
    fun getMultipleAccounts(addresses: List<String>): List<AccountInfo?> {
        if (addresses.isEmpty()) return emptyList()
        if (addresses.size > MAX_ACCOUNTS_PER_CALL) {
            // Each chunk is at most MAX_ACCOUNTS_PER_CALL, so the recursion goes one level deep.
            // For example, 250 addresses make calls of 100, 100 and 50, and flatMap keeps them in
            // input order, so entry N still answers address N.
            return addresses.chunked(MAX_ACCOUNTS_PER_CALL).flatMap { getMultipleAccounts(it) }
        }
        // The addresses go as one nested array, the first positional parameter.
        val params = JSONArray().put(JSONArray(addresses)).put(JSONObject().put("encoding", "base64"))
        val value = call("getMultipleAccounts", params).optJSONArray("value")
            ?: throw RpcException("getMultipleAccounts answered without a value array")
        if (value.length() != addresses.size) {
            // The alignment is the whole contract: entry N answers account N. A short answer cannot
            // be told apart from a reordered one, so treat both as a broken node.
            throw RpcException(
                "getMultipleAccounts answered for ${value.length()} of ${addresses.size} accounts",
            )
        }
        // A JSON-null entry, or an account with no data, becomes null in its own slot, so the
        // alignment holds.
        return (0 until value.length()).map { i -> value.opt(i)?.let { if (it is JSONObject) accountInfo(it) else null } }
    }

    /**
     * The current finalized blockhash.
     */
    @Throws(JSONException::class, RpcException::class)
    fun getLatestBlockhash(): String {
        val params = JSONArray().put(JSONObject().put("commitment", "finalized"))
        val value = call("getLatestBlockhash", params).optJSONObject("value")
            ?: throw RpcException("getLatestBlockhash answered without a value")
        val blockhash = value.optString("blockhash")
        // optString gives "" for a missing key, so this one check covers both an absent and an
        // empty blockhash.
        if (blockhash.isEmpty()) {
            throw RpcException("getLatestBlockhash answered without a blockhash")
        }
        return blockhash
    }

    /**
     * Whether a blockhash is still usable.
     */
    @Throws(RpcException::class)
    fun isBlockhashValid(blockhash: String): Boolean {
        val params = JSONArray().put(blockhash).put(JSONObject().put("commitment", "processed"))
        val value = call("isBlockhashValid", params).opt("value")
        // Only a real Boolean is accepted; a missing or null value throws instead of reading as
        // "not valid".
        if (value !is Boolean) {
            throw RpcException("isBlockhashValid answered without a value")
        }
        return value
    }

    /**
     * The fee the network quotes for [base64Message], in lamports, or null when the answer carries
     * no number.
     */
    @Throws(JSONException::class, RpcException::class)
    fun getFeeForMessage(base64Message: String): Long? {
        val params = JSONArray().put(base64Message).put(JSONObject().put("commitment", "confirmed"))
        val value = call("getFeeForMessage", params).opt("value")
        // A missing, null or non-numeric value yields null rather than an exception, and the
        // caller decides what that means.
        return (value as? Number)?.toLong()
    }

    /**
     * The lamports an account of [dataLength] bytes needs to hold to be rent-exempt.
     *
     * Goes through [respond] rather than [call]: the node answers this one with a bare number as
     * `result`, not an object, so [call] would throw on a good answer.
     */
    fun getMinimumBalanceForRentExemption(dataLength: Int): Long {
        val params = JSONArray().put(dataLength).put(JSONObject().put("commitment", "confirmed"))
        return (respond("getMinimumBalanceForRentExemption", params).opt("result") as? Number)?.toLong()
            ?: throw RpcException("getMinimumBalanceForRentExemption answered without a number")
    }

    /**
     * Hand a signed transaction to the network and return its signature.
     *
     * A returned signature means the transaction was accepted by one node. It is not a
     * confirmation; see [getSignatureStatus].
     */
    fun sendTransaction(base64Transaction: String): String {
        val params =
            JSONArray().put(base64Transaction).put(
                JSONObject()
                    .put("encoding", "base64")
                    .put("preflightCommitment", "confirmed")
                    // How many times the node itself retries the transaction.
                    .put("maxRetries", SEND_MAX_RETRIES),
            )
        // A plain POST, not through call(), so the error messages name the refusal of a transaction.
        val raw: String = try {
            transport.postJson(url, JSONObject()
                .put("jsonrpc", "2.0").put("id", 1)
                .put("method", "sendTransaction").put("params", params).toString())
        } catch (refused: RpcException) {
            // Already one of ours; re-wrapping it would hide its class from the caller.
            throw refused
        } catch (refused: HttpStatusException) {
            // Same mapping as in respond: a 429 becomes RpcBusyException so the screen can say
            // "slow down".
            throw if (refused.status == RpcBusyException.HTTP_STATUS) {
                RpcBusyException(refused)
            } else {
                RpcException("sendTransaction: the node could not be reached", refused)
            }
        } catch (unreachable: IOException) {
            throw RpcException("sendTransaction: the node could not be reached", unreachable)
        }
        val body = try {
            JSONObject(raw)
        } catch (notJson: JSONException) {
            throw RpcException("sendTransaction: the node did not answer with JSON", notJson)
        }
        // The error is checked before the result, so a refusal is never read as a signature.
        body.optJSONObject("error")?.let {
            // A busy node can also answer with a JSON-RPC error carrying the busy code.
            if (it.optInt("code", 0) == RpcBusyException.CODE) throw RpcBusyException()
            throw RpcException("the node refused the transaction: " + it.optString("message", "no message"))
        }
        val signature = body.optString("result")
        // An absent or empty result throws, so a returned signature is never empty.
        if (signature.isEmpty()) {
            throw RpcException("sendTransaction answered without a signature")
        }
        return signature
    }

    /**
     * Where one transaction stands on the network, or null when no node has seen it.
     *
     * `searchTransactionHistory` is true so transactions beyond the recent status cache are found too.
     */
    fun getSignatureStatus(signature: String): SignatureStatus? {
        val params = JSONArray()
            .put(JSONArray().put(signature))
            .put(JSONObject().put("searchTransactionHistory", true))
        val value = call("getSignatureStatuses", params).optJSONArray("value")
            ?: throw RpcException("getSignatureStatuses answered without a value array")
        // A null entry means no node has seen the signature. opt(0) also gives null on an empty
        // array, so that case returns null too.
        val status = value.opt(0) as? JSONObject ?: return null
        val confirmation = status.optString("confirmationStatus")
        // err is JSON null on success and a value on failure; a present key alone means nothing.
        val errJson = status.opt("err")
        // opt returns null for an absent key and JSONObject.NULL for an explicit null; both mean
        // no error.
        val error = if (errJson == null || errJson == JSONObject.NULL) null else errJson.toString()
        return SignatureStatus(confirmationStatus = confirmation, error = error)
    }

    /**
     * Send one JSON-RPC call and return its `result` object. Throws [RpcException] on transport
     * failure, on a missing result, or on a JSON-RPC error.
     */
    @Throws(RpcException::class)
    private fun call(method: String, params: JSONArray): JSONObject {
        val response = respond(method, params)
        // Only an object result passes here. A method whose result is a bare value has to use
        // respond.
        return response.optJSONObject("result") ?: throw RpcException("$method answered without a result")
    }

    /**
     * One round trip, returning the whole envelope rather than its `result`.
     */
    private fun respond(method: String, params: JSONArray): JSONObject {
        val body =
            JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", 1)
                .put("method", method)
                .put("params", params)
                .toString()
        // RpcException is an IOException, so its clause must stay above the IOException one, or it
        // would be wrapped again.
        val raw: String = try {
            transport.postJson(url, body)
        } catch (refused: RpcException) {
            // Already one of ours; re-wrapping it would hide its class from the caller.
            throw refused
        } catch (refused: HttpStatusException) {
            throw if (refused.status == RpcBusyException.HTTP_STATUS) {
                RpcBusyException(refused)
            } else {
                RpcException("$method: the node could not be reached", refused)
            }
        } catch (unreachable: IOException) {
            throw RpcException("$method: the node could not be reached", unreachable)
        }
        val response =
            try {
                JSONObject(raw)
            } catch (notJson: JSONException) {
                throw RpcException("$method: the node did not answer with JSON", notJson)
            }
        // Any error object throws, even when a result is also present.
        response.optJSONObject("error")?.let { error ->
            // The busy refusal in its JSON-RPC envelope.
            if (error.optInt("code", 0) == RpcBusyException.CODE) throw RpcBusyException()
            // The code reads as 0 when the error carries none.
            throw RpcException("$method failed: " + error.optString("message", "no message") + " (code " + error.optInt("code", 0) + ")")
        }
        return response
    }

    /** [RpcBusyException] when this is a 429; otherwise whatever [otherwise] builds. */
    private fun HttpStatusException.busyOr(otherwise: () -> RpcException): RpcException =
        if (status == RpcBusyException.HTTP_STATUS) RpcBusyException(this) else otherwise()

    /**
     * Decodes one account object into data and owner, or null when it carries no data. An account
     * with data but no owner is an error.
     */
    @Throws(JSONException::class, RpcException::class)
    private fun accountInfo(account: JSONObject): AccountInfo? {
        // No data is treated the same as a missing account, so no owner check is made.
        val data = accountData(account) ?: return null
        val owner = account.optString("owner")
        // An account that has data but no owner throws instead of being returned with an empty
        // owner.
        if (owner.isEmpty()) {
            throw RpcException("an account came back with no owner")
        }
        return AccountInfo(owner, data)
    }

    /**
     * The decoded `data` field of one account, or null when it carries none.
     */
    @Throws(JSONException::class, RpcException::class)
    private fun accountData(account: JSONObject): ByteArray? {
        // The field is either ["<base64>", "base64"] or a bare base64 string.
        val dataField = account.opt("data")
        val encoded =
            when {
                // The first element is the payload and the second the encoding name; the length
                // check keeps an empty array from throwing a JSONException.
                dataField is JSONArray && dataField.length() >= 1 -> dataField.getString(0)
                dataField is String -> dataField
                else -> return null
            }
        return try {
            // The basic decoder rejects anything outside the base64 alphabet, line breaks
            // included, and throws IllegalArgumentException, which is turned into an RpcException
            // here.
            Base64.getDecoder().decode(encoded)
        } catch (notBase64: IllegalArgumentException) {
            throw RpcException("account data was not base64", notBase64)
        }
    }

    private companion object {
        /** Most accounts asked for in one `getMultipleAccounts` call. */
        const val MAX_ACCOUNTS_PER_CALL = 100

        /** How many times the node retries a transaction it accepted. */
        const val SEND_MAX_RETRIES = 3
    }
}
