package raltevio.wallet.solanapay

import java.io.IOException
import java.net.URI
import java.util.Base64
import raltevio.wallet.tokensPlain
import raltevio.wallet.ffi.ReviewedTransactionRequest
import raltevio.wallet.ffi.SolanaPayException
import raltevio.wallet.ffi.completeTransactionRequest
import raltevio.wallet.ffi.parseSolanaPayUri
import raltevio.wallet.ffi.reviewTransactionRequest
import raltevio.wallet.net.Json
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.optionalString
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.RpcBusyException
import raltevio.wallet.portfolio.RpcException
import raltevio.wallet.portfolio.SignatureStatus
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.signer.TransactionSigner

/**
 * Solana Pay transaction requests: opening a link, fetching the transaction the page builds for this wallet, reviewing
 * it, and signing and sending it.
 *
 * The network is reached only through the supplied [SolanaPayHttp] and [SolanaRpc].
 */
class TransactionRequests(
    private val http: SolanaPayHttp,
    private val rpc: SolanaRpc,
    private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
    /**
     * The host of Raltevio's own API, or null. A link addressed to it is marked as [Opened.fromRaltevio].
     */
    private val raltevioHost: String? = URI(raltevio.wallet.net.Endpoints.current.apiBase).host,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** What was found at a link, before anything has been asked of it. */
    class Opened(
        /** The https link that the request is fetched from. */
        val link: String,
        /** The host that would be asked. */
        val host: String,
        /**
         * What the page on the other end calls itself, cleaned for display, or null if it could not be had.
         */
        val label: String?,
        /**
         * Whether the link names Raltevio's own host as the one to ask.
         */
        val fromRaltevio: Boolean,
    )

    /**
     * What has been asked for, and what for, ready to be shown and left to answer.
     */
    class Review(
        val opened: Opened,
        val account: String,
        /** The bytes that came back; the signature is added to these. */
        val transaction: ByteArray,
        val reviewed: ReviewedTransactionRequest,
        /** What the request itself says about itself, cleaned for display, or null. */
        val message: String?,
        /**
         * When it was fetched, by the supplied clock. A review older than [MAX_REVIEW_MILLIS] is not signed.
         */
        val fetchedAtMillis: Long,
    )

    /**
     * Parses a Solana Pay link and asks the page at it for its label, so that it can be shown before anything is
     * fetched.
     */
    fun open(uri: String): Opened {
        val link = try {
            parseSolanaPayUri(uri)
        } catch (exception: SolanaPayException) {
            // Parse failures carry no detail; only PriorityFeeTooHigh adds one.
            throw failureOf(exception)
        }

        /**
         * Host names are compared without case. With no raltevioHost, no link is marked.
         */
        val fromRaltevio = raltevioHost != null && link.host.equals(raltevioHost, ignoreCase = true)

        return Opened(
            link = link.link,
            host = link.host,
            label = label(link.link),
            fromRaltevio = fromRaltevio,
        )
    }

    /**
     * What the page at the end of a link says it is called, if anything. Anything going wrong here simply shows
     * nothing.
     */
    private fun label(link: String): String? {
        try {
            val answer = http.get(link)
            // A non-2xx answer only means there is no label; opening still succeeds.
            if (answer.status !in 200..299) return null

            return optionalString(Json.decodeObject(answer.body), "label")?.let(::shown)
        } catch (exception: IOException) {
            return null
        } catch (exception: JsonException) {
            return null
        }
    }

    /**
     * Asks the page at the link to build the transaction, and reviews what comes back.
     */
    fun fetch(opened: Opened, account: String): Review {
        val answer = try {
            http.postJson(opened.link, Json.encode(mapOf("account" to account)))
        } catch (exception: IOException) {
            throw RequestFailure(Problem.UNREACHABLE)
        }

        // Anything but a 2xx answer is a failure, told apart by its status.
        when (answer.status) {
            in 200..299 -> Unit
            // These come before the 400..499 range because `when` takes the first branch that
            // matches; 429 likewise.
            HTTP_NOT_FOUND, HTTP_GONE -> throw RequestFailure(Problem.GONE)
            HTTP_TOO_MANY -> throw RequestFailure(Problem.BUSY)
            in 400..499 -> throw RequestFailure(Problem.REFUSED, detailOf(answer.body))
            in 500..599 -> throw RequestFailure(Problem.SERVER)
            else -> throw RequestFailure(Problem.BAD_ANSWER)
        }

        val body = try {
            Json.decodeObject(answer.body)
        } catch (exception: JsonException) {
            throw RequestFailure(Problem.BAD_ANSWER)
        }

        // Without a transaction string, nothing can be reviewed.
        val encoded = optionalString(body, "transaction") ?: throw RequestFailure(Problem.BAD_ANSWER)
        val transaction = try {
            // The standard alphabet is used. Characters outside it throw IllegalArgumentException,
            // which becomes BAD_ANSWER.
            Base64.getDecoder().decode(encoded)
        } catch (exception: IllegalArgumentException) {
            throw RequestFailure(Problem.BAD_ANSWER)
        }

        val reviewed = try {
            // Reviewed first without a blockhash of our own.
            val unreferenced = reviewTransactionRequest(transaction, account, null, vaultProgramId)

            // With no cosigners, the transaction is reviewed a second time against a blockhash
            // fetched here. With cosigners, the page's own blockhash is kept, because their
            // signatures cover the message, blockhash included.
            if (unreferenced.cosigners.isEmpty()) {
                // Nobody else has to sign, so it is reviewed again against the latest blockhash.
                //
                // Fetched the moment before reviewing.
                val freshest = try {
                    // Reading it just before the review keeps the most time before it goes stale.
                    rpc.getLatestBlockhash()
                } catch (exception: RpcBusyException) {
                    throw RequestFailure(Problem.NODE_BUSY)
                } catch (exception: IOException) {
                    throw RequestFailure(Problem.NODE_UNREACHABLE)
                }
                reviewTransactionRequest(transaction, account, freshest, vaultProgramId)
            } else {
                unreferenced
            }
        } catch (exception: SolanaPayException) {
            throw failureOf(exception)
        }

        // The message is the page's own text and is only shown; what the transaction does is taken from the review
        // above.
        val message = optionalString(body, "message")

        // The clock is read after every network call above, so the review window starts once the
        // review is complete.
        return Review(
            opened = opened,
            account = account,
            transaction = transaction,
            reviewed = reviewed,
            message = message?.let(::shown),
            fetchedAtMillis = clock(),
        )
    }

    /**
     * Signs what was reviewed and sends it, if it has not expired.
     */
    fun approve(review: Review, signer: TransactionSigner): String {
        // The transaction was built for review.account. A signer with another address is refused
        // before any network call or signature.
        if (signer.address != review.account) throw RequestFailure(Problem.NOT_FOR_THIS_WALLET)

        // A review left too long is not signed.
        if (clock() - review.fetchedAtMillis > MAX_REVIEW_MILLIS) throw RequestFailure(Problem.EXPIRED)

        val nodeSaysStillLive = try {
            rpc.isBlockhashValid(review.reviewed.recentBlockhash)
        } catch (exception: RpcBusyException) {
            throw RequestFailure(Problem.NODE_BUSY)
        } catch (exception: IOException) {
            throw RequestFailure(Problem.NODE_UNREACHABLE)
        }

        // Only an explicit false expires the review. Any other answer lets signing go on, and a
        // stale blockhash is still caught when sending below.
        if (nodeSaysStillLive == false) throw RequestFailure(Problem.EXPIRED)

        // The reviewed message is signed, not the fetched bytes. completeTransactionRequest then
        // has to match it to review.transaction, and a mismatch fails there.
        val signature = signer.signTransactionMessage(review.reviewed.message)

        val signed = try {
            completeTransactionRequest(
                review.transaction,
                review.reviewed.message,
                signature,
            )
        } catch (exception: SolanaPayException) {
            // The signature could not be added to the fetched transaction as reviewed.
            throw failureOf(exception)
        }

        return try {
            rpc.sendTransaction(Base64.getEncoder().encodeToString(signed))
        } catch (exception: RpcBusyException) {
            throw RequestFailure(Problem.NODE_BUSY)
        } catch (exception: RpcException) {
            // A stale blockhash means the request has expired; anything else is the node's refusal, passed on in its
            // own words.
            val words = exception.message.orEmpty()

            // Both the readable wording (any case) and the exact error name are matched, since the
            // node may report either.
            if (words.contains("Blockhash not found", ignoreCase = true) || words.contains("BlockhashNotFound")) {
                throw RequestFailure(Problem.EXPIRED)
            }

            throw RequestFailure(Problem.NODE_REFUSED, detail = words)
        }
    }

    /**
     * Node failures are passed straight to the caller, not turned into a RequestFailure.
     */
    fun status(signature: String): SignatureStatus? = rpc.getSignatureStatus(signature)

    private fun detailOf(body: String): String? {
        return try {
            val parsed = Json.decodeObject(body)
            // "detail" is preferred; "message" is used only when "detail" is absent.
            val said = optionalString(parsed, "detail") ?: optionalString(parsed, "message")
            said?.let(::shown)
        } catch (exception: JsonException) {
            // A body that is not JSON has no detail to show.
            null
        }
    }

    companion object {
        /** How long after it was fetched a reviewed transaction may still be signed. */
        const val MAX_REVIEW_MILLIS = 90_000L

        /**
         * The most characters of somebody else's text that are shown.
         */
        const val MAX_SHOWN_CHARS = 200

        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_GONE = 410
        private const val HTTP_TOO_MANY = 429

        /**
         * Prepares text written by the other side for display: control, zero-width and direction-changing characters
         * are dropped and long text is cut short. Null when nothing is left.
         */
        internal fun shown(text: String): String? {
            val clean = buildString {
                text.forEach { character ->
                    val invisible = when (character) {
                        // Zero-width, direction-changing and byte-order marks: acted on by a renderer, seen by nobody.
                        '\u200B', '\u200C', '\u200D', '\uFEFF' -> true
                        '\u200E', '\u200F' -> true
                        in '\u202A'..'\u202E', in '\u2066'..'\u2069' -> true
                        else -> Character.isISOControl(character)
                    }

                    if (!invisible) append(character)
                }
            }.trim()

            // Text that cleans down to nothing gives null, so nothing is shown rather than a
            // blank.
            if (clean.isEmpty()) return null

            return if (clean.length <= MAX_SHOWN_CHARS) {
                clean
            } else {
                // A 250-character text becomes its first 200 characters with trailing space
                // trimmed, plus "…", so at most 201 characters.
                clean.take(MAX_SHOWN_CHARS).trimEnd() + "…"
            }
        }

        /**
         * This `when` has no else, so a new SolanaPayException subtype will not compile until it
         * is mapped here.
         */
        internal fun problemOf(exception: SolanaPayException): Problem = when (exception) {
            is SolanaPayException.NotSolanaLink -> Problem.NOT_A_REQUEST
            is SolanaPayException.TransferRequest -> Problem.TRANSFER_REQUEST
            is SolanaPayException.NotHttps -> Problem.NOT_HTTPS
            is SolanaPayException.UnreadableHost -> Problem.UNREADABLE_HOST
            is SolanaPayException.MalformedLink -> Problem.MALFORMED_LINK
            is SolanaPayException.LegacyTransaction -> Problem.LEGACY
            is SolanaPayException.NotForThisWallet -> Problem.NOT_FOR_THIS_WALLET
            is SolanaPayException.MissingSignature -> Problem.INCOMPLETE
            is SolanaPayException.AlreadySigned,
            is SolanaPayException.BadSignature,
            is SolanaPayException.NotATransaction,
            is SolanaPayException.BadAddress -> Problem.BAD_TRANSACTION
            is SolanaPayException.NotWhatWasShown,
            is SolanaPayException.WrongSignature -> Problem.NOT_WHAT_WAS_SHOWN
            is SolanaPayException.BadComputeBudget -> Problem.BAD_TRANSACTION
            is SolanaPayException.PriorityFeeTooHigh -> Problem.PRIORITY_FEE
            is SolanaPayException.GivesAwayTheWallet -> Problem.GIVES_AWAY_THE_WALLET
            is SolanaPayException.DurableNonce -> Problem.DURABLE_NONCE
        }

        /**
         * Turns a review failure into what will be shown. Only a priority fee that is too high carries a detail: the
         * fee itself.
         */
        internal fun failureOf(exception: SolanaPayException): RequestFailure = RequestFailure(
            problem = problemOf(exception),
            detail = (exception as? SolanaPayException.PriorityFeeTooHigh)
                ?.let { tokensPlain(it.lamports, Endpoints.SOL_DECIMALS) },
        )
    }
}
