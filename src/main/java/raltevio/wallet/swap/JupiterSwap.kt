package raltevio.wallet.swap

import java.io.IOException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import raltevio.wallet.ffi.AccountMeta
import raltevio.wallet.ffi.Instruction
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.HttpTransport

/**
 * Builds swap instructions through Jupiter's swap API.
 *
 * A route is quoted first, then the instructions that carry it out are fetched
 * for the quote exactly as Jupiter returned it.
 */
class JupiterSwap(
    private val transport: HttpTransport,
    private val baseUrl: String = Endpoints.JUPITER_SWAP_URL
) {
    /** One quoted route, as Jupiter states it. */
    class Quote(
        /** The quote exactly as Jupiter sent it. This is what is sent back to build the route. */
        val raw: JSONObject,
        val inputMint: String,
        val inAmount: ULong,
        val outputMint: String,
        val outAmount: ULong,
        /** The least the route can return at [slippageBps], which may be less than [outAmount]. */
        val minimumOut: ULong,
        val priceImpact: Double?,
        val slippageBps: Int,
        /** The account budget the route was requested under, if one was given. */
        val maxAccounts: Int?,
    )

    sealed interface QuoteResult {
        data class Routed(val quote: Quote) : QuoteResult
        data class NoRoute(val reason: String) : QuoteResult
    }

    class RouteInstructions(
        val computeBudget: List<Instruction>,
        val setup: List<Instruction>,
        val swap: Instruction,
        val cleanup: List<Instruction>,
        /** Address lookup tables the route's transaction refers to. */
        val lookupTableAddresses: List<String>
    )

    /**
     * Ask for a route for `amount` of [inputMint] becoming [outputMint].
     *
     * [maxAccounts] lets the caller state how many accounts the route may use.
     *
     * When no route exists the answer is [QuoteResult.NoRoute], not an exception:
     * the caller gets the reason as data.
     */
    fun quote(
        inputMint: String,
        outputMint: String,
        amount: ULong,
        slippageBps: Int,
        maxAccounts: Int? = null
    ): QuoteResult {
        /**
         * Values are appended without URL encoding, so the mints must already be safe to place in
         * a query string.
         */
        val url = buildString {
            append(baseUrl).append("/quote")
            append("?inputMint=").append(inputMint)
            append("&outputMint=").append(outputMint)
            append("&amount=").append(amount)
            append("&slippageBps=").append(slippageBps)
            append("&restrictIntermediateTokens=true")
            if (maxAccounts != null) append("&maxAccounts=").append(maxAccounts)
        }
        /**
         * The transport reports a non-success status as an IOException. If its message carries no
         * readable refusal, the original exception is rethrown rather than turned into NoRoute.
         */
        val body = try {
            transport.get(url)
        } catch (e: java.io.IOException) {
            // The provider can answer an unroutable swap with a status that the
            // transport refuses to call a success. The reason is still in the body,
            // and it reaches the caller as a no-route answer rather than a failure.
            return QuoteResult.NoRoute(jupiterRefusal(e) ?: throw e)
        }
        val response = parse(body, "a quote")
        // No-route can also arrive in a successful answer as { "error": ... }.
        val error = response.optString("error")
        if (error.isNotEmpty()) return QuoteResult.NoRoute(error)

        // A quote with no amounts in it is not a quote to build from.
        val inAmount = response.optString("inAmount").toULongOrNull()
            ?: throw IOException("Jupiter quoted no input amount")
        /**
         * optString gives "" for a missing field, so a missing, negative, fractional or over-ULong
         * amount all fail here.
         */
        val outAmount = response.optString("outAmount").toULongOrNull()
            ?: throw IOException("Jupiter quoted no output amount")

        /**
         * Jupiter's threshold is taken as given. When it is missing or unreadable, minimumOut
         * equals outAmount, so for outAmount 1000 the floor is also 1000.
         */
        val minimumOut = response.optString("otherAmountThreshold").toULongOrNull() ?: outAmount
        /**
         * "NaN" and "Infinity" parse as doubles, so the finite check is what turns them into null.
         */
        val priceImpact = response.optString("priceImpactPct").toDoubleOrNull()
            ?.takeIf { it.isFinite() }

        /**
         * The whole response is kept as raw so that instructions() can send back exactly what was
         * quoted. Mints and slippage prefer Jupiter's echoed values and fall back to the request.
         */
        return QuoteResult.Routed(Quote(
            raw = response,
            inputMint = response.optString("inputMint", inputMint),
            inAmount = inAmount,
            outputMint = response.optString("outputMint", outputMint),
            outAmount = outAmount,
            minimumOut = minimumOut,
            priceImpact = priceImpact,
            slippageBps = response.optInt("slippageBps", slippageBps),
            maxAccounts = maxAccounts
        ))
    }

    /**
     * The error message embeds Jupiter's body, whose own readable reason
     * travels that way because the transport refused the status. Recovering it here keeps
     * "nowhere to go" distinguishable from "the service is down" without teaching the
     * transport contract about swap providers.
     */
    private fun jupiterRefusal(failure: IOException): String? {
        val message = failure.message ?: return null
        val start = message.indexOf('{')
        if (start < 0) return null
        return try {
            // Everything from the first brace onward is read as JSON. A body that does not parse,
            // or that has no non-empty "error", yields null.
            JSONObject(message.substring(start)).optString("error").takeIf { it.isNotEmpty() }
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Ask Jupiter to build the swap for [quote] on behalf of [userPublicKey].
     *
     * Jupiter is given the quote it returned and asked to build the instructions for it.
     */
    fun instructions(
        quote: Quote,
        userPublicKey: String,
        maxPriorityFeeLamports: Long? = null,
        wrapAndUnwrapSol: Boolean = true
    ): RouteInstructions {
        // quote.raw goes back unchanged. Building the request from the Quote fields would not
        // reproduce it.
        val requestJson = JSONObject()
            .put("quoteResponse", quote.raw)
            .put("userPublicKey", userPublicKey)
            .put("wrapAndUnwrapSol", wrapAndUnwrapSol)
            .put("useSharedAccounts", true)
        // With no cap given, the prioritization fee field is left out entirely.
        if (maxPriorityFeeLamports != null) {
            requestJson.put("prioritizationFeeLamports",
                JSONObject().put("priorityLevelWithMaxLamports",
                    JSONObject().put("maxLamports", maxPriorityFeeLamports)
                        .put("priorityLevel", "medium")))
        }
        val response = parse(transport.postJson(
            "$baseUrl/swap-instructions", requestJson.toString()), "the route's instructions")
        // A failure of Jupiter's own to build the route is reported with its reason.
        val builderError = response.optString("error")
        // Unlike quote(), a refusal here is thrown, not returned as data.
        if (builderError.isNotEmpty())
            throw IOException("Jupiter refused to build the route: $builderError")
        val swap = response.optJSONObject("swapInstruction")
            ?: throw IOException("Jupiter's answer carried no swap instruction")

        return RouteInstructions(
            computeBudget = instructionList(response.optJSONArray("computeBudgetInstructions")),
            setup = instructionList(response.optJSONArray("setupInstructions")),
            swap = instruction(swap),
            cleanup = listOfNotNull(response.optJSONObject("cleanupInstruction")?.let(::instruction)),
            lookupTableAddresses = stringList(response.optJSONArray("addressLookupTableAddresses"))
        )
    }

    /**
     * Non-JSON bodies become IOException, so callers see the same failure type as transport
     * errors.
     */
    private fun parse(payload: String, what: String): JSONObject = try {
        JSONObject(payload)
    } catch (e: JSONException) {
        throw IOException("Jupiter did not answer $what with JSON", e)
    }

    private fun instructionList(array: JSONArray?): List<Instruction> {
        if (array == null) return emptyList()
        // A null array means an empty list. Every element must be an object, and getJSONObject
        // throws JSONException otherwise.
        return (0 until array.length()).map { instruction(array.getJSONObject(it)) }
    }

    private fun stringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun instruction(json: JSONObject): Instruction {
        val program = json.optString("programId")
        if (program.isEmpty()) throw IOException("Jupiter returned an instruction with no program")
        // An instruction with no accounts field gets an empty account list.
        val accountArray = json.optJSONArray("accounts") ?: JSONArray()
        val accounts = (0 until accountArray.length()).map { index ->
            val account = accountArray.getJSONObject(index)
            val pubkey = account.optString("pubkey")
            if (pubkey.isEmpty()) throw IOException("Jupiter returned an account with no address")
            // A missing signer or writable flag counts as false.
            AccountMeta(pubkey, account.optBoolean("isSigner", false),
                account.optBoolean("isWritable", false))
        }
        val data = try {
            val encoded = json.optString("data")
            // Missing or empty data means zero bytes. Otherwise the standard base64 alphabet is
            // used, and bad input becomes IOException.
            if (encoded.isEmpty()) ByteArray(0) else Base64.getDecoder().decode(encoded)
        } catch (e: IllegalArgumentException) {
            throw IOException("Jupiter returned instruction data that is not base64", e)
        }
        return Instruction(program, accounts, data)
    }
}
