// Stand-in servers (stubs/server): the Solana JSON-RPC that the platform serves at `/v1/rpc`,
// answering every method the app calls from the stand-in ledger. Past
// [Rpc.perSecond] calls in one second it answers 429 with the busy code, as a node's rate limit does.
package stubs.server

import java.util.Base64

/**
 * Admits each call through a one-second sliding window of call times, then answers from the
 * ledger, with every RpcError or Refused returned as a JSON-RPC error under HTTP 200.
 */
class Rpc(private val ledger: Ledger) {
    /** Calls admitted in any one second. */
    @Volatile var perSecond = 1000

    private val recentCalls = ArrayDeque<Long>()

    private class RpcError(val code: Int, message: String) : Exception(message)

    fun handle(call: Call) {
        if (!admit()) {
            call.reply(429, mapOf("jsonrpc" to "2.0", "id" to null, "error" to mapOf("code" to BUSY, "message" to "Too many requests")))
            return
        }
        val body = call.body
        val answer = try {
            val method = body["method"] as? String ?: throw RpcError(-32600, "Invalid request")
            val params = body["params"] as? List<*> ?: emptyList<Any?>()
            mapOf("result" to dispatch(method, params))
        } catch (e: RpcError) {
            mapOf("error" to mapOf("code" to e.code, "message" to e.message))
        } catch (e: Refused) {
            mapOf("error" to mapOf("code" to e.code, "message" to e.message))
        }
        call.reply(200, mapOf("jsonrpc" to "2.0", "id" to body["id"]) + answer)
    }

    @Synchronized
    private fun admit(): Boolean {
        val now = System.nanoTime()
        while (recentCalls.isNotEmpty() && now - recentCalls.first() > 1_000_000_000L) recentCalls.removeFirst()
        if (recentCalls.size >= perSecond) return false
        recentCalls.addLast(now)
        return true
    }

    private fun dispatch(method: String, params: List<*>): Any? = when (method) {
        "getBalance" -> context(ledger.balance(address(params, 0)))
        "getAccountInfo" -> context(ledger.account(address(params, 0))?.let(::account))
        "getMultipleAccounts" -> {
            val list = params.getOrNull(0) as? List<*> ?: invalid("expected a list of addresses")
            if (list.size > 100) invalid("Too many inputs provided; max 100")
            context(list.indices.map { ledger.account(address(list, it))?.let(::account) })
        }
        "getTokenAccountsByOwner" -> {
            val owner = address(params, 0)
            val filter = params.getOrNull(1) as? Map<*, *> ?: invalid("expected a filter")
            val program = (filter["programId"] as? String) ?: (filter["mint"] as? String)?.let { ledger.account(it)?.owner }
            if (program !in Programs.TOKENS + Programs.TOKEN_OTHER) invalid("unrecognized Token program id")
            val mint = (filter["mint"] as? String)?.let { Base58.address(it) }
            context(ledger.tokenAccountsOf(owner, program!!)
                .filter { (_, a) -> mint == null || Token.mintOf(a.data).contentEquals(mint) }
                .map { (address, a) -> mapOf("pubkey" to address, "account" to account(a)) })
        }
        "getLatestBlockhash" -> context(mapOf("blockhash" to ledger.latestBlockhash(), "lastValidBlockHeight" to ledger.slot + Ledger.MAX_AGE))
        "isBlockhashValid" -> context(ledger.blockhashValid(params.getOrNull(0) as? String ?: invalid("expected a blockhash")))
        "getFeeForMessage" -> {
            val message = runCatching { Message.parse(Base64.getDecoder().decode(params.getOrNull(0) as String)) }
                .getOrElse { invalid("invalid message: ${it.message}") }
            context(ledger.fee(message))
        }
        "getMinimumBalanceForRentExemption" ->
            ledger.rentExempt((params.getOrNull(0) as? Double)?.toInt()?.takeIf { it >= 0 } ?: invalid("expected a data length"))
        "sendTransaction" -> {
            val text = params.getOrNull(0) as? String ?: invalid("expected a transaction")
            val encoding = (params.getOrNull(1) as? Map<*, *>)?.get("encoding") ?: "base58"
            val bytes = runCatching { if (encoding == "base64") Base64.getDecoder().decode(text) else Base58.decode(text) }
                .getOrElse { invalid("invalid transaction: not $encoding") }
            ledger.submit(bytes)
        }
        "getSignatureStatuses" -> {
            val signatures = params.getOrNull(0) as? List<*> ?: invalid("expected a list of signatures")
            // Unlike a Solana node, any landed signature reads as finalized with no error,
            // whatever commitment is asked, and the node's cap of 256 signatures per call is not
            // checked.
            context(signatures.map { signature ->
                ledger.landedAt(signature as? String ?: invalid("a signature is not a string"))?.let { slot ->
                    mapOf("slot" to slot, "confirmations" to null, "err" to null, "status" to mapOf("Ok" to null), "confirmationStatus" to "finalized")
                }
            })
        }
        else -> throw RpcError(-32601, "Method not found")
    }

    private fun context(value: Any?) = mapOf("context" to mapOf("slot" to ledger.slot), "value" to value)

    /**
     * Unlike a Solana node, executable is always false here, even for program accounts, and
     * rentEpoch is left out.
     */
    private fun account(a: Account) = mapOf(
        "data" to listOf(Base64.getEncoder().encodeToString(a.data), "base64"),
        "executable" to false,
        "lamports" to a.lamports,
        "owner" to a.owner,
        "space" to a.data.size,
    )

    private fun address(list: List<*>, i: Int): String =
        (list.getOrNull(i) as? String)?.takeIf { Base58.address(it) != null } ?: invalid("Invalid param: Invalid")

    private fun invalid(message: String): Nothing = throw RpcError(Refused.INVALID_PARAMS, message)

    companion object {
        /** The JSON-RPC code of a busy node, as the app reads it (`RpcBusyException.CODE`). */
        const val BUSY = -32429
    }
}
