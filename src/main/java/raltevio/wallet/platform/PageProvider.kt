/*
 * Answers a web page's Wallet Standard requests with connect, sign-in, message and transaction
 * signing for one wallet address. handle parses each request and either replies at once or,
 * through ask, builds an Ask and shows it as the single Sheet state. Only one request is in flight
 * at a time. approve runs the signer on the background executor and hands the outcome to settle on
 * the main executor. decline, close and newDocument end or drop the request, and the generation
 * counter and InFlight identity keep late results from reaching a replaced document.
 */
package raltevio.wallet.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executor
import raltevio.wallet.tokensPlain
import raltevio.wallet.ffi.KeyException
import raltevio.wallet.ffi.PageException
import raltevio.wallet.ffi.PageMessageKind
import raltevio.wallet.ffi.PageSignIn
import raltevio.wallet.ffi.PageTransactionReview
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.checkPageMessage
import raltevio.wallet.ffi.composePageSignIn
import raltevio.wallet.ffi.completePageTransaction
import raltevio.wallet.ffi.reviewPageTransaction
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.ledger.OffchainMessage
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.TextSignature
import raltevio.wallet.signer.TransactionSigner

/**
 * The page signer: the Wallet Standard answered with the reviewed result, a refusal, or what
 * the device reported.
 *
 * The host used for a sign-in comes from [PlatformOrigin], never from the page.
 */
class PageProvider(
  private val origin: PlatformOrigin,
  private val grants: ConnectGrantStore,
  private val background: Executor,
  private val main: Executor,
  private val vaultProgramId: String = Endpoints.RALTEVIO_VAULT_PROGRAM_ID,
  private val cluster: String = Endpoints.CLUSTER,
) {
  /** Everything the page may be answered with: one identity, the right key for each kind. */
  class Signers(
    val transactions: TransactionSigner,
    /** Signs sign-in text; null to use [messages]. */
    private val signIns: MessageSigner? = null,
    /** Signs page messages; on a Ledger, text inside the off-chain envelope. */
    val messages: MessageSigner,
  ) {
    /** The sign-in signer, falling back to [messages]. */
    val signInSigner: MessageSigner get() = signIns ?: messages

    /**
     * Both the address and the hardware flag come from the transaction signer, so the sign-in and
     * message signers are assumed to belong to the same account.
     */
    val address: String get() = transactions.address
    val hardware: Boolean get() = transactions.hardware

    companion object {
      /**
       * Sign-in text goes through key.signMessage while page messages go through
       * key.signPageMessage, so the two kinds reach different key entry points.
       */
      fun software(key: SigningKey, transactions: TransactionSigner): Signers =
        Signers(
          transactions,
          signIns = MessageSigner { key.signMessage(it) },
          messages = MessageSigner { key.signPageMessage(it) },
        )

      /**
       * signIns stays null, so a sign-in on a Ledger also goes through the off-chain text path
       * below; the bytes are decoded as UTF-8 before signText.
       */
      fun ledger(signer: AccountSigner): Signers =
        Signers(signer, messages = MessageSigner { message ->
          val signed = signer.signText(String(message, StandardCharsets.UTF_8))
          // If the device returns any other format, check throws IllegalStateException, and
          // approve reports it as Refusal.FAILED.
          check(signed.format == TextSignature.Format.OFFCHAIN) {
            "a Ledger signs text only in the off-chain envelope"
          }
          signed.signature
        })
    }
  }

  /** Signs raw message bytes. */
  fun interface MessageSigner {
    @Throws(KeyException::class)
    fun signMessage(message: ByteArray): ByteArray
  }

  /** Why a request stopped where it did, in words a person can act on. */
  enum class Refusal {
    CHECKS,
    MESSAGE_IS_TRANSACTION,
    HARDWARE,
    FAILED,
    PRIORITY_FEE,
    GIVES_AWAY_THE_WALLET,
    DURABLE_NONCE,
    APP_STATEMENT,
    UNSUPPORTED_MESSAGE,
  }

  /** What the screen shows, and therefore exactly what the user is approving. */
  sealed interface Ask {
    /** The page is about to learn the address used here. */
    data object Connect : Ask

    data class SignIn(val signIn: PageSignIn) : Ask

    class Message(val bytes: ByteArray, val text: String?) : Ask

    class Transaction(val bytes: ByteArray, val review: PageTransactionReview) : Ask
  }

  /** The request waiting on the user or the signer, tagged with the document generation it came
   *  from. */
  private class InFlight(
    val id: Int,
    val generation: Int,
    val signers: Signers?,
    val reply: (String) -> Unit,
  )

  /** What is on screen right now: the question being asked, the device being read, or why this
   *  page cannot be answered. One state, so they cannot disagree. */
  sealed interface Sheet {
    data class Asking(val ask: Ask, val hardware: Boolean) : Sheet

    /** The approved ceremony is running; the response is built from its result alone. */
    data class Signing(val ask: Ask, val hardware: Boolean) : Sheet

    /** The device did not sign; [ask] can be approved again. */
    data class Device(val ask: Ask, val problem: LedgerProblem) : Sheet

    /** The request was refused, and why. */
    data class Refused(val reason: Refusal, val detail: String?) : Sheet
  }

  /**
   * Compose state that the UI observes; it changes only through this class, and a non-null Asking,
   * Signing or Device sheet always belongs to the current inFlight.
   */
  var sheet: Sheet? by mutableStateOf(null)
    private set

  /** The page's self-report, cleared when the document is replaced. It is shown, never used for
   *  signing. */
  var session: PageSession? by mutableStateOf(null)
    private set

  /** Receives every self-report the page sends. */
  var onSessionReport: ((PageSession) -> Unit)? = null

  /**
   * Raised by newDocument; each InFlight records the value at creation, and finish replies only if
   * the two still match.
   */
  private var generation = 0
  /**
   * At most one request waits at a time; ask answers BUSY while this is set.
   */
  private var inFlight: InFlight? = null

  /**
   * Handles one inbound request. What needs no decision is answered at once; anything else waits
   * on the sheet until it is approved or declined.
   */
  fun handle(raw: String, signers: Signers?, reply: (String) -> Unit) {
    // A parse failure is answered only when the request's id could be read; without an id there is
    // nothing to reply to, so it is dropped.
    val r = try {
      PageRequests.parse(raw)
    } catch (bad: BadPageRequest) {
      bad.id?.let { reply(PageRequests.error(it, PageError.INVALID, bad.message.orEmpty())) }
      return
    }

    when (r) {
      is PageRequest.Hello -> reply(PageRequests.result(r.id, accounts(signers)))
      is PageRequest.Disconnect -> reply(PageRequests.result(r.id, null))
      is PageRequest.Session -> {
        // The session is stored and the reply is sent before the listener runs, so a throwing
        // listener cannot keep the page from its answer.
        session = r.session
        reply(PageRequests.result(r.id, null))
        onSessionReport?.invoke(r.session)
      }
      else -> ask(r, signers, reply)
    }
  }

  /**
   * Refusals here happen before any InFlight exists: they reply at once and set a Refused sheet,
   * which dismiss or decline clears.
   */
  private fun ask(request: PageRequest, signers: Signers?, reply: (String) -> Unit) {
    val id = request.id

    if (signers == null) {
      reply(PageRequests.error(id, PageError.DISCONNECTED, "the app is locked"))
      return
    }
    // Checked after the lock, so a locked app answers DISCONNECTED even while a request waits.
    if (inFlight != null) {
      reply(PageRequests.error(id, PageError.BUSY, "another request is waiting"))
      return
    }

    val hardware = signers.hardware
    val ask: Ask = when (request) {
      is PageRequest.Connect -> {
        // An already granted address connects without asking and gets its account in the reply.
        if (grants.granted(signers.address)) {
          reply(PageRequests.result(id, accounts(signers)))
          return
        }
        // A silent connect never shows a sheet; an ungranted page gets an empty accounts list
        // rather than an error.
        if (request.silent) {
          reply(PageRequests.result(id, mapOf("accounts" to emptyList<String>())))
          return
        }
        Ask.Connect
      }

      is PageRequest.SignIn -> {
        val signIn = try {
          // The host comes from origin, not from the page's input, so the text the user sees names
          // the real site.
          composePageSignIn(request.input, origin.host, signers.address, cluster)
        } catch (e: PageException) {
          refuse(id, reply, e)
          return
        }
        // A Ledger signs only a sign-in whose text passes as a page message
        if (hardware &&
          !OffchainMessage.isPageText(signIn.text.toByteArray(StandardCharsets.UTF_8))
        ) {
          refuse(id, reply, Refusal.HARDWARE, PageError.UNSUPPORTED)
          return
        }
        Ask.SignIn(signIn)
      }

      is PageRequest.SignMessage -> {
        // A page may sign only for the exact address used here, and only after a grant (see
        // mayUse).
        if (!mayUse(request.account, signers)) {
          reply(PageRequests.error(id, PageError.UNAUTHORIZED, "not an account this page may use"))
          return
        }
        // A Ledger signs only text messages that pass as page text
        val kind = try {
          // An unsupported message is reported as HARDWARE on a Ledger, so the reason names the
          // device; other page errors map through refusalOf.
          checkPageMessage(request.message)
        } catch (unsupported: PageException.MessageUnsupported) {
          if (hardware) {
            refuse(id, reply, Refusal.HARDWARE, PageError.UNSUPPORTED)
            return
          }
          refuse(id, reply, Refusal.UNSUPPORTED_MESSAGE, PageError.UNSUPPORTED)
          return
        } catch (e: PageException) {
          refuse(id, reply, e)
          return
        }
        // Example: on a Ledger, a TEXT message that fails isPageText is refused with UNSUPPORTED,
        // and the reply detail is "HARDWARE" because no detail is passed.
        if (hardware && (kind != PageMessageKind.TEXT || !OffchainMessage.isPageText(request.message))) {
          refuse(id, reply, Refusal.HARDWARE, PageError.UNSUPPORTED)
          return
        }
        // The readable text is shown only for TEXT messages that pass readable; otherwise the
        // sheet gets null and shows the bytes only.
        Ask.Message(request.message, readable(request.message).takeIf { kind == PageMessageKind.TEXT })
      }

      is PageRequest.SignTransaction -> {
        if (!mayUse(request.account, signers)) {
          reply(PageRequests.error(id, PageError.UNAUTHORIZED, "not an account this page may use"))
          return
        }
        // A missing chain is accepted; a given chain must equal "solana:" plus cluster exactly,
        // otherwise the request is refused as CHECKS.
        if (request.chain != null && request.chain != "solana:$cluster") {
          refuse(id, reply, Refusal.CHECKS, detail = "this app signs for solana:$cluster")
          return
        }
        val review = try {
          reviewPageTransaction(request.transaction, signers.address, vaultProgramId)
        } catch (e: PageException) {
          refuse(id, reply, e)
          return
        }
        Ask.Transaction(request.transaction, review)
      }

      is PageRequest.Hello, is PageRequest.Disconnect, is PageRequest.Session -> return
    }

    // Recorded under the current generation, so a document replaced before approval cannot receive
    // this request's answer.
    inFlight = InFlight(id, generation, signers, reply)
    sheet = Sheet.Asking(ask, hardware)
  }

  /** The user approves what is on screen. A connect is granted at once; anything else is signed
   *  on [background] and settled on [main], answered from the signer's result alone. */
  fun approve() {
    // Approval works only from Asking or Device. A second tap while Signing, or a tap on a Refused
    // sheet, does nothing.
    val current = inFlight ?: return
    // Device is accepted so that a request the Ledger failed to sign can be approved again with
    // the same Ask.
    val ask = when (val s = sheet) {
      is Sheet.Asking -> s.ask
      is Sheet.Device -> s.ask
      else -> return
    }
    val signers = current.signers ?: return
    val hardware = signers.hardware

    // Granting is what lets this page's later requests be answered without asking again, and
    // connecting is how a page learns the address used here; neither has anything to sign.
    if (ask is Ask.Connect) {
      // The grant must come before accounts() in the next line; otherwise the reply would list no
      // accounts.
      grants.grant(signers.address)
      finish(current, PageRequests.result(current.id, accounts(signers)))
      return
    }

    // Set before the background work starts, so decline sees Signing and leaves the running
    // ceremony alone.
    sheet = Sheet.Signing(ask, hardware)
    background.execute {
      // Catch order matters: the specific Ledger and key exceptions are checked before
      // PageException, and anything else, including a failed check in the Ledger signer, becomes
      // FAILED.
      val outcome = try {
        Outcome.Answer(sign(ask, signers))
      } catch (device: LedgerException) {
        Outcome.Device(device.problem)
      } catch (durable: KeyException.MessageIsATransaction) {
        Outcome.Refused(Refusal.MESSAGE_IS_TRANSACTION, durable.message)
      } catch (stand: KeyException.NotAPageMessage) {
        Outcome.Refused(Refusal.CHECKS, stand.message)
      } catch (policy: PageException) {
        val (reason, detail) = refusalOf(policy)
        Outcome.Refused(reason, detail)
      } catch (e: Exception) {
        Outcome.Refused(Refusal.FAILED, e.message)
      }
      // Answer or refusal, the request ends where it began: on the document that asked
      main.execute { settle(current, ask, outcome) }
    }
  }

  /**
   * Declines what is asked. Once signing has started nothing retracts it and its outcome is
   * awaited. With nothing waiting, it only clears the sheet.
   */
  fun decline() {
    // With nothing waiting, this also clears a Refused sheet that ask left behind.
    val current = inFlight
    if (current == null) {
      sheet = null
      return
    }
    when (sheet) {
      // Signing has started; the answer cannot be taken back
      is Sheet.Signing -> return
      else -> {
        finish(current, PageRequests.error(current.id, PageError.DECLINED, "declined"))
      }
    }
  }

  /** Clears a [Sheet.Refused] once it has been read. */
  fun dismiss() {
    if (sheet is Sheet.Refused) sheet = null
  }

  /**
   * Forgets the current document without answering for it: cancels whatever it was waiting on,
   * clears its self-report — silently — and moves attribution to the request that replaces it.
   * Late completions from the background executor carry the generation they started under and are
   * dropped instead of being replied to a document that no longer exists.
   */
  fun newDocument() {
    // Because inFlight is cleared, a ceremony still running fails the identity check in settle and
    // is never answered.
    generation++
    inFlight = null
    sheet = null
    session = null
  }

  /** The app locked: the waiting request is answered, then the document is forgotten. */
  fun close() {
    // finish runs before generation changes, so the waiting request still receives DISCONNECTED. A
    // ceremony in progress is dropped later by settle.
    inFlight?.let { finish(it, PageRequests.error(it.id, PageError.DISCONNECTED, "the app locked")) }
    newDocument()
  }

  private sealed interface Outcome {
    class Answer(val result: Map<String, Any>) : Outcome
    class Device(val problem: LedgerProblem) : Outcome
    class Refused(val reason: Refusal, val detail: String?) : Outcome
  }

  /** Everything that ends a ceremony funnels here, still on the document that started it. */
  private fun settle(current: InFlight, ask: Ask, outcome: Outcome) {
    // Identity, not equality: the outcome counts only if this exact request is still the one
    // waiting, and not a newer one or none.
    if (inFlight !== current) return
    when (outcome) {
      is Outcome.Answer -> finish(current, PageRequests.result(current.id, outcome.result))
      is Outcome.Device -> sheet = Sheet.Device(ask, outcome.problem)
      is Outcome.Refused -> {
        // Only unexpected exceptions report FAILED to the page; every policy or key refusal
        // reports REFUSED.
        val code = if (outcome.reason == Refusal.FAILED) PageError.FAILED else PageError.REFUSED
        finish(current, PageRequests.error(current.id, code, outcome.detail.orEmpty()))
        // Set after finish, because finish clears the sheet; in the other order the refusal would
        // never be shown.
        sheet = Sheet.Refused(outcome.reason, outcome.detail)
      }
    }
  }

  private fun sign(ask: Ask, signers: Signers): Map<String, Any> = when (ask) {
    // Never reached from approve, which grants a Connect before it signs anything.
    Ask.Connect -> error("a connect is not signed")
    is Ask.SignIn -> {
      val message = ask.signIn.text.toByteArray(StandardCharsets.UTF_8)
      // The grant after this call happens only when signing succeeds, and it runs on the
      // background executor.
      val signature = signers.signInSigner.signMessage(message)
      // A signed sign-in also grants the page the account
      grants.grant(signers.address)
      mapOf(
        "account" to account(signers),
        "signedMessage" to PageRequests.encode(message),
        "signature" to PageRequests.encode(signature),
      )
    }

    is Ask.Message -> mapOf(
      "signedMessage" to PageRequests.encode(ask.bytes),
      "signature" to PageRequests.encode(signers.messages.signMessage(ask.bytes)),
    )

    is Ask.Transaction -> {
      // Blocks until the signer has answered; only its signature is used
      val signature = signers.transactions.signTransactionMessage(ask.review.message)
      // Only the signature from the signer is used; it goes into the page's original transaction
      // bytes, and the page gets that result.
      val signed = completePageTransaction(ask.bytes, ask.review.message, signature)
      mapOf("signedTransaction" to PageRequests.encode(signed))
    }
  }

  private fun finish(current: InFlight, message: String) {
    // Cleared before the generation check, so even a dropped answer ends the request and frees the
    // provider for the next one.
    inFlight = null
    sheet = null
    // A ceremony completing on a replaced document is dropped here, before it can be answered
    if (current.generation != generation) return
    current.reply(message)
  }

  private fun refuse(id: Int, reply: (String) -> Unit, e: PageException) {
    val (reason, detail) = refusalOf(e)
    refuse(id, reply, reason, detail = detail)
  }

  private fun refuse(
    id: Int,
    reply: (String) -> Unit,
    reason: Refusal,
    error: PageError = PageError.REFUSED,
    detail: String? = null,
  ) {
    // A null detail falls back to the enum name, for example "PRIORITY_FEE" never appears this way
    // because refusalOf always gives that reason a detail, but HARDWARE replies read "HARDWARE".
    reply(PageRequests.error(id, error, detail ?: reason.name))
    sheet = Sheet.Refused(reason, detail)
  }

  /** May this page use [account]? Only ever the address used here, and only after a grant. */
  private fun mayUse(account: String, signers: Signers): Boolean =
    account == signers.address && grants.granted(signers.address)

  private fun account(signers: Signers): Map<String, Any> =
    mapOf("address" to signers.address, "features" to FEATURES)

  /**
   * A page learns the address only once it has been granted; before that, Hello and a silent
   * connect both see an empty list.
   */
  private fun accounts(signers: Signers?): Map<String, List<Map<String, Any>>> =
    mapOf(
      "accounts" to
        (if (signers != null && grants.granted(signers.address)) listOf(account(signers))
         else emptyList()),
    )

  companion object {
    /** The features advertised with every account. */
    val FEATURES = listOf("solana:signIn", "solana:signMessage", "solana:signTransaction")

    /**
     * The message as text, or null when it is not valid UTF-8, is blank, or holds a control,
     * zero-width, bidirectional or byte-order character.
     */
    internal fun readable(bytes: ByteArray): String? {
      // REPORT makes malformed or unmappable input throw rather than turn into replacement
      // characters; for example, bytes C3 28 return null.
      val text = try {
        StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString()
      } catch (_: CharacterCodingException) {
        return null
      }
      // Newline and tab are allowed, but carriage return and other ISO controls are not, so
      // "a\r\nb" is unreadable; the ranges cover zero-width, embedding, override and isolate marks
      // and the byte-order mark.
      if (text.any {
          (it.isISOControl() && it != '\n' && it != '\t') ||
            it.code in 0x200B..0x200F ||
            it.code in 0x202A..0x202E ||
            it.code in 0x2066..0x2069 ||
            it.code == 0xFEFF
        }
      ) {
        return null
      }
      // A message of only spaces or newlines decodes, but it is treated as unreadable.
      return text.takeIf { it.isNotBlank() }
    }

    // Only PriorityFeeTooHigh, and otherwise unlisted exceptions with a non-blank message, carry a
    // detail; the listed policy reasons stand alone.
    internal fun refusalOf(e: PageException): Pair<Refusal, String?> = when (e) {
      is PageException.PriorityFeeTooHigh ->
        Refusal.PRIORITY_FEE to tokensPlain(e.lamports, Endpoints.SOL_DECIMALS)
      is PageException.GivesAwayTheWallet -> Refusal.GIVES_AWAY_THE_WALLET to null
      is PageException.DurableNonce -> Refusal.DURABLE_NONCE to null
      is PageException.MessageIsTheAppsOwn -> Refusal.APP_STATEMENT to null
      is PageException.MessageIsATransaction -> Refusal.MESSAGE_IS_TRANSACTION to null
      is PageException.MessageUnsupported -> Refusal.UNSUPPORTED_MESSAGE to null
      else -> Refusal.CHECKS to e.message.orEmpty().takeIf { it.isNotBlank() }
    }
  }

}
