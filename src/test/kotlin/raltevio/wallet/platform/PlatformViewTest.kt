/*
 * Drives a PlatformView attached to a Robolectric activity, posting page messages through the
 * shadowed bridge and reading the replies each post collects. Each test gets its own PageProvider
 * whose background signing waits in signing until the test runs it, so a test can approve,
 * decline, navigate or close between a request and its signature. The signers lambda gives the
 * view the ledger account when set, else the software signers, and nothing while locked is true.
 */
package raltevio.wallet.platform

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.ledger.devicemanagement.StandInLedger
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ledger.DmkLedgerDevices
import raltevio.wallet.ledger.HardwareLink
import raltevio.wallet.ledger.LedgerPath
import raltevio.wallet.ledger.LedgerSigner
import raltevio.wallet.net.Json
import raltevio.wallet.net.PlatformSession
import raltevio.wallet.signer.SoftwareSigner

/**
 * The rules a page's traffic meets in [PlatformView] and [PageProvider], with the page played
 * over the bridge (PageBridge.kt): which origin is heard, what is refused with which code, and
 * which document an answer reaches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class PlatformViewTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val origin = PlatformOrigin()
    private val key = SigningKey.generate()
    private val signers = PageProvider.Signers.software(key, SoftwareSigner(key))
    /** The signing the provider hands to its background, run when the test says. */
    private val signing = ArrayDeque<Runnable>()
    /**
     * Background work is queued in signing and runs only on signing.removeFirst().run(); the
     * second executor runs its work inline.
     */
    private val provider = PageProvider(origin, ConnectGrantStore(File(app.filesDir, "grants")), { signing += it }, { it.run() })
    private var locked = false
    /** A Ledger account in place of the software key, when a test sets one. */
    private var ledger: PageProvider.Signers? = null
    private val links = mutableListOf<String>()
    /**
     * Each renew flag appSession got, in order; its size also names the session, so the first is
     * s1 and the second s2.
     */
    private val sessions = mutableListOf<Boolean>()
    private val cookies = mutableListOf<String>()
    /**
     * The signers lambda is read again for each request, so setting ledger or locked takes effect
     * on the next one.
     */
    private val page = PlatformView(
        AppRoutes.Surface.MAP, "/", origin, provider, { (ledger ?: signers).takeUnless { locked } }, { links += it },
        "Wallet", "https://api-dev.ledgerline.example/v1",
        handoff = SessionHandoff("https://api-dev.ledgerline.example/v1", object : SessionHandoff.Cookies {
            override fun set(url: String, cookie: String, done: (Boolean) -> Unit) { cookies += cookie; done(true) }
            override fun flush() = Unit
        }),
        appSession = { renew, done -> sessions += renew; done(PlatformSession.Session("s${sessions.size}", key.publicKey(), key.publicKey())) },
    )
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view: WebView = page.attach(activity)

    /**
     * Posts an id, method and params message with post's default sender and frame, which the first
     * test shows are heard, and returns that document's reply list, which keeps filling as answers
     * come.
     */
    private fun ask(method: String, params: String = "{}", id: Int = 1) =
        post(view, """{"id":$id,"method":"$method","params":$params}""")

    /**
     * Reads error.code from a reply, null when there is none; the JSON number decodes as a Double,
     * so it is turned to an Int.
     */
    private fun code(reply: String): Int? = ((Json.decodeObject(reply)["error"] as? Map<*, *>)?.get("code") as? Double)?.toInt()

    private fun b64(size: Int) = Base64.getEncoder().encodeToString(ByteArray(size) { 'a'.code.toByte() })

    /**
     * False means the view keeps the URL; true means it was taken from the view, handed out or
     * dropped.
     */
    private fun navigate(url: String) = raltevio.wallet.platform.navigate(view, url)

    @Test
    fun onlyTheMainFrameOfThePlatformOriginIsHeard() {
        // The bridge listener allows exactly one origin, the platform's.
        val (origins, _) = ShadowWebViewCompat.listeners.getValue(view to "raltevioWalletBridge")
        assertEquals(setOf(origin.origin), origins)
        val provider = ShadowWebViewCompat.scripts.getValue(view).single { "raltevioWallet" in it }
        assertTrue("\"origin\":\"${origin.origin}\"" in provider && "__RALTEVIO_CONFIG__" !in provider)

        // A main-frame hello from the origin gets one reply; from another origin or a subframe,
        // none.
        assertEquals(1, ask("hello").size)
        assertEquals(emptyList<String>(), post(view, """{"id":2,"method":"hello"}""", from = "https://elsewhere.example/"))
        assertEquals(emptyList<String>(), post(view, """{"id":3,"method":"hello"}""", mainFrame = false))

        // What the page navigates to: the platform stays, a payment link comes to the app, the
        // rest leaves for a browser or is blocked.
        assertEquals(false, navigate("${origin.origin}/jury"))
        assertEquals(true, navigate("solana:https://pay.merchant.example/checkout?amount=5"))
        assertEquals(listOf("solana:https://pay.merchant.example/checkout?amount=5"), links)
        assertEquals(true, navigate("https://elsewhere.example/"))
        assertEquals("https://elsewhere.example/", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(true, navigate("javascript:alert(1)"))
        // A javascript: URL is taken from the view but starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        // A document of another origin that reached the view is not heard either.
        view.loadUrl("https://elsewhere.example/")
        // Even sent as from the platform origin, the message is dropped once the loaded document
        // is elsewhere.
        assertEquals(emptyList<String>(), post(view, """{"id":4,"method":"hello"}""", from = origin.origin))
    }

    @Test
    fun requestsTheProviderRefusesComeBackWithTheirCodes() {
        val account = key.publicKey()
        val message = """{"account":"$account","message":"${b64(10)}"}"""
        // Before a connect the page may not use the account.
        assertEquals(4100, code(ask("signMessage", message).single()))
        // The connect reply stays empty until approve answers it with the account.
        val connect = ask("connect")
        provider.approve()
        assertTrue(account in connect.single())

        assertEquals(4100, code(ask("signMessage", """{"account":"${SigningKey.generate().publicKey()}","message":"${b64(10)}"}""").single()))
        // One byte past either size cap is refused with -32602, as is an unknown method.
        assertEquals(-32602, code(ask("signMessage", """{"account":"$account","message":"${b64(PageRequests.MAX_SIGN_MESSAGE_BYTES + 1)}"}""").single()))
        assertEquals(-32602, code(ask("signTransaction", """{"account":"$account","transaction":"${b64(PageRequests.MAX_TRANSACTION_BYTES + 1)}"}""").single()))
        assertEquals(-32602, code(ask("drain").single()))

        val waiting = ask("signMessage", message, id = 5)
        // While id 5 waits on the sheet, id 6 is refused at once with -32002; declining then
        // answers id 5 with 4001.
        assertEquals(-32002, code(ask("signMessage", message, id = 6).single()))
        provider.decline()
        assertEquals(4001, code(waiting.single()))

        locked = true
        assertEquals(4900, code(ask("signMessage", message).single()))
    }

    @Test
    fun aLedgerThatRefusedIsAskedAgainFromTheSheetAndAnotherChainIsRefusedThere() {
        val device = StandInLedger.device
        val link = HardwareLink(DmkLedgerDevices.get(app), device.found.name)
        val path = LedgerPath(LedgerPath.Form.RALTEVIO, 0)
        // Reads the address at path without on-device confirmation, so the account exists before
        // the page connects.
        val address = link.ready().publicKey(path, confirmOnDevice = false)
        ledger = PageProvider.Signers.ledger(LedgerSigner(address, path, link))
        ask("connect")
        provider.approve()

        // The owner turns the prompt down; the device sheet's retry approves the same request again.
        val text = Base64.getEncoder().encodeToString("Open the map".toByteArray())
        val signed = ask("signMessage", """{"account":"$address","message":"$text"}""", id = 2)
        // StandInLedger.device is an object's property, so approves is put back in finally.
        device.approves = false
        try {
            provider.approve()
            // Running the queued signing with the device refusing leaves the sheet on its Device
            // step.
            signing.removeFirst().run()
            assertTrue(provider.sheet is PageProvider.Sheet.Device)
        } finally {
            device.approves = true
        }
        // Approving again from that sheet retries the same request, and its signature reaches the
        // reply list of id 2.
        provider.approve()
        signing.removeFirst().run()
        assertTrue("signature" in signed.single())

        val other = """{"account":"$address","transaction":"${b64(10)}","chain":"solana:mainnet"}"""
        // A transaction naming another chain gets -32003, and the sheet shows the CHECKS refusal
        // until dismissed.
        assertEquals(-32003, code(ask("signTransaction", other, id = 3).single()))
        assertEquals(PageProvider.Refusal.CHECKS, (provider.sheet as PageProvider.Sheet.Refused).reason)
        provider.dismiss()
        assertNull(provider.sheet)
    }

    @Test
    fun aWaitingRequestEndsWithItsDocument() {
        ask("connect")
        provider.approve()
        val message = """{"account":"${key.publicKey()}","message":"${b64(10)}"}"""

        // The page is replaced while its request is being signed: the signature is not handed
        // to the new document.
        val replaced = ask("signMessage", message, id = 2)
        provider.approve()
        // The page starts a new document after approval but before the queued signing runs.
        shadowOf(view).webViewClient.onPageStarted(view, "${origin.origin}/next", null)
        signing.removeFirst().run()
        assertEquals(emptyList<String>(), replaced)
        assertNull(provider.sheet)

        // The app locks while it waits: the page is told.
        val locked = ask("signMessage", message, id = 3)
        // Closing the page answers the waiting request with 4900.
        page.close()
        assertEquals(4900, code(locked.single()))
    }

    @Test
    fun aPageSignedOutAfterTheHandoffIsHandedTheSessionOnceMore() {
        // Before any message appSession has run once without renewal, and its session s1 was set
        // as a cookie.
        assertEquals(listOf(false), sessions)
        assertTrue(cookies.single().startsWith("raltevio_session=s1;"))
        ask("session", """{"signedIn":false}""")
        ask("session", """{"signedIn":false}""", id = 2)
        // Two signed-out reports bring one renewal and one reload, and the renewed s2 is the
        // cookie set last.
        assertEquals(listOf(false, true), sessions)
        assertEquals(1, shadowOf(view).reloadInvocations)
        assertTrue(cookies.last().startsWith("raltevio_session=s2;"))
    }

    @Test
    fun theViewBuiltAfterTheRendererDiedLoadsThePageAgain() {
        val first = shadowOf(view).lastLoadedUrl
        assertTrue(first != null && shadowOf(view).webViewClient.onRenderProcessGone(view, null))
        assertTrue(page.crashed)
        page.reload()
        val again = page.attach(activity)
        // After reload, attach builds a new WebView that loads the same URL as the first.
        assertTrue(again !== view)
        assertEquals(first, shadowOf(again).lastLoadedUrl)
    }
}
