// Stand-in servers (stubs/server): the HTTPS servers that take the place of the app's fixed hosts, which
// can't be reached here. stubs/hosts resolves those names to 127.0.0.1 (-Djdk.net.hosts.file) and
// stubs/server/make-cert.sh makes their certificate at build time (trusted through
// -Djavax.net.ssl.trustStore), so the app's own clients reach these servers unchanged. One server on
// 127.0.0.1:443 answers every host by its Host header:
//   api-dev.ledgerline.example   the platform API under /v1 (Platform, Das) and the Solana JSON-RPC at /v1/rpc (Rpc over Ledger);
//                                 /stub/... is the set-up a run or a test uses (StandIns.fund, mint, ...)
//                                 (with the face check, relayer, You, inbox and push gateway; the face check's stream is VerifyStream)
//   lite-api.jup.ag              Jupiter's price and swap APIs (Jupiter, Swap)
//   pay.merchant.example         a Solana Pay merchant (Merchant)
//   platform-dev.ledgerline.example  the platform's pages (Pages)
package stubs.server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import raltevio.wallet.net.Json

/**
 * Starts the stand-ins once per JVM and sets up their state. The set-up goes over HTTPS to the
 * servers' own `/stub/` routes, so test classes in any class loader (Robolectric's sandboxes
 * included) and a run in another JVM share one running server.
 */
object StandIns {
    const val API_HOST = "api-dev.ledgerline.example"
    const val PLATFORM_HOST = "platform-dev.ledgerline.example"
    const val JUPITER_HOST = "lite-api.jup.ag"
    const val MERCHANT_HOST = "pay.merchant.example"
    const val API_BASE = "https://$API_HOST/v1"

    private const val STARTED = "raltevio.stubs.started"

    /** Starts the servers unless this JVM already runs them. */
    fun start() {
        // The system properties are one object for every class loader in the JVM.
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null) return
            Server().listen()
            VerifyStream.checkHostNames()
            System.setProperty(STARTED, "127.0.0.1:443")
        }
    }

    /** Forgets every account, identity, session and price. */
    fun reset() { control("reset", emptyMap()) }

    /** Adds lamports to [address]; returns its balance. */
    fun fund(address: String, lamports: Long): Long = (control("fund", mapOf("address" to address, "lamports" to "$lamports"))["lamports"] as Double).toLong()

    /** Makes a mint of [program] (at [address], or a fresh one); returns its address. */
    fun createMint(decimals: Int, program: String = Programs.TOKEN, address: String? = null): String =
        control("mint", mapOf("decimals" to decimals, "program" to program, "address" to address))["mint"] as String

    /** Mints [amount] base units into [owner]'s associated token account; returns that account. */
    fun mintTo(mint: String, owner: String, amount: Long): String =
        control("mint-to", mapOf("mint" to mint, "owner" to owner, "amount" to "$amount"))["account"] as String

    /** Makes a one-of-one token held by [owner], with its Token Metadata; returns its mint. */
    fun nft(owner: String, name: String, collection: String? = null): String =
        control("nft", mapOf("owner" to owner, "name" to name, "collection" to collection))["mint"] as String

    /** Sets the USD price Jupiter gives for [mint]. */
    fun price(mint: String, usd: Double) { control("price", mapOf("mint" to mint, "usd_price" to usd)) }

    class Registered(val identity: String, val enrolmentToken: String)

    /** Makes an identity that [wallet] acts for, with an enrolment token of a passed check and a pass that ends [passSeconds] from now. */
    fun registerIdentity(wallet: String, username: String? = null, passSeconds: Long? = null): Registered =
        control("identity", mapOf("wallet_address" to wallet, "username" to username, "pass_seconds" to passSeconds?.toString())).let {
            Registered(it["identity_address"] as String, it["enrolment_token"] as String)
        }

    /** Gives [identity] the username [name], as claiming it on the platform's site from another device does. */
    fun username(identity: String, name: String) { control("username", mapOf("identity" to identity, "username" to name)) }

    /** Gives [identity] the reputation [score] that the jury's rounds would leave. */
    fun reputation(identity: String, score: Int) { control("reputation", mapOf("identity" to identity, "score" to score)) }

    /** Adds [amount] base units of [mint] (the wrapped-SOL mint for SOL) to the swap pool that Jupiter's routes use. */
    fun liquidity(mint: String, amount: Long) { control("liquidity", mapOf("mint" to mint, "amount" to "$amount")) }

    /** A check handoff for [purpose], as a platform page makes one; returns its `raltevio://verify` link. */
    fun handoff(purpose: String, targetUsername: String? = null, targetIdentity: String? = null): String =
        control("handoff", mapOf("purpose" to purpose, "target_username" to targetUsername, "target_identity" to targetIdentity))["link"] as String

    /** Starts a rotation of [identity]'s card to a new key, as a passed recovery on another phone does; returns that key. */
    fun rotate(identity: String): String = control("rotate", mapOf("identity_address" to identity))["new_authority"] as String

    /** The pending rotation of [identity] falls due now, as when its wait has passed. */
    fun mature(identity: String) { control("mature", mapOf("identity_address" to identity)) }

    /** Posts a notification to [owner] (an identity or a wallet), pushed to its subscriptions; returns its id. */
    fun notify(owner: String, kind: String, excerpt: String? = null, path: String? = null): String =
        control("notify", mapOf("owner" to owner, "kind" to kind, "excerpt" to excerpt, "path" to path))["id"] as String

    /**
     * Adds what [owner] (a wallet or an identity) made elsewhere on the platform: a connected "app" (named [text]), a
     * "question" or an "answer" (titled [text]), a "post" or a "withheld" post (its body), a "jury" seat (its source
     * type). Returns its id.
     */
    fun content(owner: String, kind: String, text: String): String =
        control("content", mapOf("owner" to owner, "kind" to kind, "text" to text))["id"] as String

    /**
     * Gives [owner]'s profile (a wallet's or an identity's) a [bio] and an estimated [payout] in base units, when given,
     * and adds [followers] and [following], each a username to its bio, as the platform's profile pages and follows would.
     */
    fun profile(owner: String, bio: String? = null, payout: Long? = null, followers: Map<String, String> = emptyMap(), following: Map<String, String> = emptyMap()) {
        control("profile", mapOf("owner" to owner, "bio" to bio, "payout" to payout?.toString(), "followers" to followers, "following" to following))
    }

    /** Adds a listing titled [title] to [owner]'s shop that sold [sales] times; returns its address. */
    fun listing(owner: String, title: String, sales: Int): String =
        control("listing", mapOf("owner" to owner, "title" to title, "sales" to sales))["address"] as String

    /** Whether publishing a withheld post goes through, or is answered "not yet" (503). */
    fun publishing(open: Boolean) { control("publishing", mapOf("open" to open)) }

    /** Makes a group named [name] that [identity] controls; returns its address. */
    fun group(identity: String, name: String): String = control("group", mapOf("identity" to identity, "name" to name))["address"] as String

    /** How many RPC calls a second the node takes before answering busy. */
    fun rpcLimit(perSecond: Int) { control("rpc-limit", mapOf("per_second" to perSecond)) }

    private fun control(path: String, body: Map<String, Any?>): Map<String, Any?> {
        start()
        val c = URL("https://$API_HOST/stub/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(Json.encode(body.filterValues { it != null }).toByteArray()) }
        val ok = c.responseCode in 200..299
        val text = (if (ok) c.inputStream else c.errorStream).use { String(it.readAllBytes(), Charsets.UTF_8) }
        check(ok) { "the stand-ins refused /stub/$path: $text" }
        return Json.decodeObject(text)
    }
}

/** The running servers and their state, which `/stub/reset` replaces. */
class Server {
    private class World {
        val ledger = Ledger()
        /** The platform's key that signs passes and rotations: the chain's verification authority. */
        val verifier: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val rpc = Rpc(ledger)
        val scans = Scans()
        val platform = Platform(ledger, Base58.encode(Crypto.rawPublicKey(verifier.public.encoded)), scans)
        val das = Das(ledger)
        val jupiter = Jupiter(ledger)
        val relayer = Relayer(ledger, scans)
        val verification = Verification(ledger, platform, relayer, Signer(verifier), scans)
        val push = PushGateway(ledger)
        val inbox = Inbox(platform, push)
        val you = You(ledger, platform, relayer, verification)
        val swap = Swap(ledger, jupiter)
        val merchant = Merchant(ledger)
        val pages = Pages()
        val api = platform.routes + ("POST /das" to das::assets) + verification.routes + relayer.routes +
            push.routes + inbox.routes + you.routes + pages.apiRoutes

        init {
            Product.genesis(ledger, Base58.encode(Crypto.rawPublicKey(verifier.public.encoded)))
        }
    }

    @Volatile private var world = World()

    fun listen() {
        val https = bind()
        val keystore = System.getProperty("raltevio.stubs.keystore", "target/stub-tls/keystore.p12")
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        https.httpsConfigurator = HttpsConfigurator(tls)
        VerifyStream.listen(tls) { id, token -> world.verification.streamable(id, token) }
        https.executor = Executors.newCachedThreadPool { Thread(it, "stand-in server").apply { isDaemon = true } }
        https.createContext("/") { exchange -> handle(Call(exchange)) }
        https.start()
    }

    /** Binds 127.0.0.1:443, waiting a while when another JVM on this machine holds it. */
    private fun bind(): HttpsServer {
        val deadline = System.currentTimeMillis() + BIND_WAIT_MILLIS
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw IllegalStateException("127.0.0.1:443 stays taken by another process", e)
                Thread.sleep(500)
            }
        }
    }

    private fun handle(call: Call) {
        try {
            val w = world
            when (call.host) {
                StandIns.API_HOST -> when {
                    call.method == "POST" && call.path == "/v1/rpc" -> w.rpc.handle(call)
                    call.method == "POST" && call.path.startsWith("/stub/") -> call.reply(200, control(w, call))
                    w.push.distributor(call) -> Unit
                    else -> call.reply(200, synchronized(w.platform) { route(call, w.api, "/v1") })
                }
                StandIns.JUPITER_HOST -> call.reply(200, route(call, w.jupiter.routes + w.swap.routes, ""))
                StandIns.MERCHANT_HOST -> call.reply(200, route(call, w.merchant.routes, ""))
                StandIns.PLATFORM_HOST -> w.pages.serve(call)
                else -> refuse(404, "NOT_FOUND", "no stand-in serves ${call.host}")
            }
        } catch (r: Refusal) {
            call.reply(r.status, r.body())
        } catch (e: IllegalArgumentException) {
            call.reply(400, Refusal(400, "BAD_REQUEST", e.message ?: e.toString()).body())
        } catch (e: Exception) {
            call.reply(500, Refusal(500, "INTERNAL", e.toString()).body())
        } finally {
            call.exchange.close()
        }
    }

    private fun route(call: Call, routes: Map<String, (Call) -> Map<String, Any?>>, prefix: String): Map<String, Any?> {
        val handler = call.path.takeIf { it.startsWith(prefix) }?.let { Routes.find(routes, call, it.removePrefix(prefix)) }
            ?: refuse(404, "NOT_FOUND", "no route ${call.method} ${call.path}")
        return handler(call)
    }

    /** The set-up routes: state made through the servers' own code, as a faucet, a mint or a check would. */
    private fun control(w: World, call: Call): Map<String, Any?> {
        val b = call.body
        fun amount(key: String) = (b[key] as? String)?.toLongOrNull() ?: b.whole(key)
        return when (call.path.removePrefix("/stub/")) {
            "reset" -> emptyMap<String, Any?>().also { world = World() }
            "fund" -> mapOf("lamports" to w.ledger.fund(b.address("address"), amount("lamports")))
            "mint" -> {
                val mint = b["address"] as? String ?: Base58.encode(Crypto.randomBytes(32))
                w.ledger.createMint(mint, b.whole("decimals").toInt(), b["program"] as? String ?: Programs.TOKEN)
                mapOf("mint" to mint)
            }
            "mint-to" -> mapOf("account" to w.ledger.mintTo(b.address("mint"), b.address("owner"), amount("amount")))
            "nft" -> {
                val owner = b.address("owner")
                val mint = Base58.encode(Crypto.randomBytes(32))
                w.ledger.createMint(mint, 0, Programs.TOKEN)
                w.ledger.mintTo(mint, owner, 1)
                val metadata = Metadata.write(mint, owner, b.text("name"), b["collection"] as? String)
                w.ledger.put(Metadata.address(mint), Account(w.ledger.rentExempt(metadata.size), Programs.TOKEN_METADATA, metadata))
                mapOf("mint" to mint)
            }
            "price" -> emptyMap<String, Any?>().also { w.jupiter.setPrice(b.text("mint"), b["usd_price"] as? Double ?: Double.NaN) }
            "identity" -> synchronized(w.platform) {
                val (identity, token) = w.platform.register(b.address("wallet_address"), b["username"] as? String, (b["pass_seconds"] as? String)?.toLong())
                mapOf("identity_address" to identity.address, "enrolment_token" to token)
            }
            "username" -> synchronized(w.platform) { emptyMap<String, Any?>().also { w.platform.identities.getValue(b.address("identity")).username = b.text("username") } }
            "content" -> synchronized(w.platform) { mapOf("id" to w.you.add(b.text("owner"), b.text("kind"), b.text("text"))) }
            "profile" -> synchronized(w.platform) {
                @Suppress("UNCHECKED_CAST")
                fun people(key: String) = b[key] as? Map<String, Any?> ?: emptyMap()
                emptyMap<String, Any?>().also { w.you.profile(b.text("owner"), b["bio"] as? String, (b["payout"] as? String)?.toLong(), people("followers"), people("following")) }
            }
            "listing" -> synchronized(w.platform) { mapOf("address" to w.you.listing(b.text("owner"), b.text("title"), b.whole("sales").toInt())) }
            "publishing" -> emptyMap<String, Any?>().also { w.you.publishing = b["open"] == true }
            "reputation" -> emptyMap<String, Any?>().also { Product.reputation(w.ledger, b.address("identity"), b.whole("score").toInt()) }
            "rpc-limit" -> emptyMap<String, Any?>().also { w.rpc.perSecond = b.whole("per_second").toInt() }
            "liquidity" -> emptyMap<String, Any?>().also { w.swap.liquidity(b.address("mint"), amount("amount")) }
            "handoff" -> synchronized(w.platform) {
                mapOf("link" to w.verification.handoff(b.text("purpose"), b["target_username"] as? String, b["target_identity"] as? String))
            }
            "rotate" -> synchronized(w.platform) { mapOf("new_authority" to w.verification.rotate(b.address("identity_address"))) }
            "mature" -> synchronized(w.platform) { emptyMap<String, Any?>().also { w.verification.mature(b.address("identity_address")) } }
            "notify" -> synchronized(w.platform) {
                mapOf("id" to w.inbox.notify(b.text("owner"), b.text("kind"), b["excerpt"] as? String, b["path"] as? String))
            }
            "group" -> synchronized(w.platform) { mapOf("address" to w.you.group(b.address("identity"), b.text("name"))) }
            else -> refuse(404, "NOT_FOUND", "no set-up ${call.path}")
        }
    }

    private companion object {
        const val BIND_WAIT_MILLIS = 5 * 60_000L
    }
}
