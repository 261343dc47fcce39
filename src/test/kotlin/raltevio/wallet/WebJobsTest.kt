/*
 * Drives the Solana Pay and web platform jobs from the unlocked app. ShadowWebViewCompat records
 * each view's bridge listeners, keyed by view and bridge name and holding the allowed origins,
 * along with the scripts injected into each view. The tests read these records to find the app's
 * view, then act as its page through post and navigate. Page requests send JSON with id 1, and
 * their replies fill a list that answer and result decode. Balances are checked through SolanaRpc,
 * and the records are cleared before each test.
 */
package raltevio.wallet

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import raltevio.wallet.net.Json
import raltevio.wallet.platform.ActingScript
import raltevio.wallet.platform.ShadowWebViewCompat
import raltevio.wallet.platform.ShadowWebViewFeature
import raltevio.wallet.platform.navigate
import raltevio.wallet.platform.post
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import stubs.server.Base58
import stubs.server.Crypto
import stubs.server.StandIns

/**
 * The Solana Pay and web platform jobs, each from the unlocked app. Robolectric's
 * WebView runs no page, so a page's part is played as the page would play it, on the view the app
 * made: its bridge messages through PlatformView's own listener (platform/PageBridge.kt), its link
 * taps, its file input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp", shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class WebJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)
    private val rpc = SolanaRpc(UrlHttpTransport())

    @Before
    fun forgetOtherTestsViews() {
        // The recorded listeners and scripts outlive a test, so without clearing, page() would
        // find views from earlier tests and single would fail.
        ShadowWebViewCompat.listeners.clear()
        ShadowWebViewCompat.scripts.clear()
    }

    /** The page's view, once PlatformView has made it and registered its bridge. */
    private fun page(): WebView {
        // Waits for any bridge to be registered, then requires exactly one view with the app's
        // bridge name.
        compose.waitUntil(15_000) { ShadowWebViewCompat.listeners.isNotEmpty() }
        return ShadowWebViewCompat.listeners.keys.single { it.second == "raltevioWalletBridge" }.first
    }

    /** The page view that has loaded [path] of the platform origin, once the session was handed over. */
    private fun page(path: String): WebView {
        // A view matches when its last loaded URL is exactly the origin plus the path, e.g. ORIGIN
        // + "/jury".
        fun find() = ShadowWebViewCompat.listeners.keys.map { it.first }.firstOrNull { shadowOf(it).lastLoadedUrl == ORIGIN + path }
        app.waitUntil("$path loaded") { find() != null }
        return find()!!
    }

    /** The page's request [method] over [view]'s bridge; the list fills with the answer. */
    private fun ask(view: WebView, method: String, params: String = "{}") =
        post(view, """{"id":1,"method":"$method","params":$params}""")

    private fun answer(replies: List<String>): Map<String, Any?> {
        // Exactly one reply is expected; numbers decode as Double, hence the 4001.0 check below.
        app.waitUntil("the page's answer") { replies.isNotEmpty() }
        return Json.decodeObject(replies.single())
    }

    /**
     * Throws if the reply holds an error instead of a result.
     */
    @Suppress("UNCHECKED_CAST")
    private fun result(replies: List<String>) = answer(replies)["result"] as Map<String, Any?>

    /** Taps the sheet's button [id] once it has armed. */
    private fun tapArmed(id: Int) {
        // The sheet's button is clicked only once a node with its text and a click action is
        // enabled.
        val button = hasText(app.text(id)) and hasClickAction()
        compose.waitUntil(5_000) { compose.onAllNodes(button and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
    }

    /**
     * A solana: scheme followed by the URL-encoded merchant checkout address carrying the query,
     * e.g. amount=2000000&order=tea.
     */
    private fun link(query: String) = "solana:" + URLEncoder.encode("https://${StandIns.MERCHANT_HOST}/checkout?$query", Charsets.UTF_8)

    /** Taps [id] where nothing scrolls (the tabs, a sheet over the page). */
    private fun tap(id: Int) {
        // Used where nothing scrolls, so there is no scroll before the click.
        app.waitFor(id)
        compose.onNodeWithText(app.text(id)).performClick()
    }

    @Test
    fun aPaymentLinkFromOutsideIsReviewedSignedAndLands() {
        val account = app.unlocked()
        StandIns.fund(account.address, 1_000_000_000)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link("amount=2000000&order=tea")))
        // The link reaches the running activity as a new intent, as a link opened from another app
        // would.
        app.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view) }
        app.click(R.string.solpay_continue)
        app.click(R.string.solpay_sign)
        app.waitFor(R.string.solpay_landed)
        // 2_000_000 lamports are paid, plus a 5_000 lamport network fee.
        assertEquals(1_000_000_000L - 2_000_000 - 5_000, rpc.getBalance(account.address))
    }

    @Test
    fun aPaymentLinkOnAPageComesToTheAppWhereItIsDeclinedOrRefused() {
        val account = app.unlocked()
        StandIns.fund(account.address, 1_000_000_000)
        val map = page()
        // navigate must report true before the app's review is expected.
        assertTrue(navigate(map, link("amount=2000000&order=tea")))
        app.click(R.string.solpay_continue)
        app.waitFor(R.string.solpay_sign)
        app.click(R.string.decline)
        // Declining returns to the map tab, and nothing is sent.
        app.waitFor(R.string.tab_map)
        assertEquals(1_000_000_000L, rpc.getBalance(account.address))

        // The merchant refuses a link that names no amount, in its own words.
        navigate(map, link("order=tea"))
        app.click(R.string.solpay_continue)
        app.waitFor(app.text(R.string.solpay_problem_refused_detail, "the link names no amount"))
    }

    @Test
    fun thePlatformPagesOpenWithTheAppsSessionAndTheProviderOnTheirOrigin() {
        val account = app.unlocked()
        val map = page("/")
        // The cookie handed to the WebView is a session the platform knows for this wallet.
        val me = URL("${StandIns.API_BASE}/auth/me").openConnection() as HttpURLConnection
        me.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(StandIns.API_BASE))
        assertEquals(account.address, Json.decodeObject(me.inputStream.reader().readText())["wallet_address"])
        // The bridge accepts messages only from the platform origin.
        val (origins, _) = ShadowWebViewCompat.listeners.getValue(map to "raltevioWalletBridge")
        assertEquals(setOf(ORIGIN), origins)
        // The provider script injected into the view must name that same origin.
        assertTrue(ShadowWebViewCompat.scripts.getValue(map).any { "raltevioWallet" in it && "\"origin\":\"$ORIGIN\"" in it })

        // Each platform tab and the profile edit open their own path on the origin.
        tap(R.string.tab_jury)
        page("/jury")
        tap(R.string.tab_you)
        app.click(R.string.you_edit_profile)
        page("/profile/edit")
    }

    @Test
    fun aPagesWalletRequestsAreApprovedOrDeclinedInTheSheet() {
        val account = app.unlocked()
        StandIns.fund(account.address, 1_000_000_000)
        val map = page("/")
        val connect = ask(map, "connect")
        tapArmed(R.string.web_connect_allow)
        // The connect reply must carry the wallet address.
        assertTrue(account.address in connect.single())

        // The sign-in message must begin with the platform host asking to sign in, and its
        // signature must check against the account's key decoded from Base58.
        val signIn = ask(map, "signIn", """{"nonce":"n0nce123","statement":"Open the map"}""")
        tapArmed(R.string.web_signin_button)
        val signed = result(signIn)
        val text = Base64.getDecoder().decode(signed["signedMessage"] as String)
        assertTrue(String(text).startsWith("${StandIns.PLATFORM_HOST} wants you to sign in"))
        assertTrue(Crypto.verify(Base58.decode(account.address), text, Base64.getDecoder().decode(signed["signature"] as String)))

        val message = Base64.getEncoder().encodeToString("hello".toByteArray())
        val declined = ask(map, "signMessage", """{"account":"${account.address}","message":"$message"}""")
        // Cancelling answers with error code 4001.
        tap(R.string.web_cancel)
        assertEquals(4001.0, (answer(declined)["error"] as Map<*, *>)["code"])

        // The page asks to sign a transaction it got for this wallet (here the merchant's); signed, it lands.
        val order = URL("https://${StandIns.MERCHANT_HOST}/checkout?amount=3000000").openConnection() as HttpURLConnection
        order.doOutput = true
        order.outputStream.use { it.write("""{"account":"${account.address}"}""".toByteArray()) }
        val transaction = Json.decodeObject(order.inputStream.reader().readText())["transaction"]
        val sign = ask(map, "signTransaction", """{"account":"${account.address}","transaction":"$transaction"}""")
        tapArmed(R.string.web_sign_button)
        // The app only signs; the test submits the signed transaction itself.
        rpc.sendTransaction(result(sign)["signedTransaction"] as String)
        // 3_000_000 lamports paid plus the 5_000 lamport fee.
        assertEquals(1_000_000_000L - 3_000_000 - 5_000, rpc.getBalance(account.address))
    }

    @Test
    fun aPageIsHandedAChosenFileOrATakenPhoto() {
        app.unlocked()
        // A camera feature and the camera permission are set before the chooser opens, so the
        // sheet can offer a photo.
        shadowOf(app.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.app as Application).grantPermissions(Manifest.permission.CAMERA)
        val map = page()
        val handed = mutableListOf<Array<Uri>?>()
        // The chooser asks for one image file without capture.
        val input = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Calls the chrome client the app set on the view; each answer the callback receives is
        // added to handed.
        fun choose() = shadowOf(map).webChromeClient.onShowFileChooser(map, ValueCallback { handed += it }, input)
        lateinit var activity: Activity
        // The activity is captured so the results the app waits for can be returned to it.
        app.scenario.onActivity { activity = it }

        choose()
        tap(R.string.web_files_choose)
        val picked = Uri.parse("content://media/picked/1")
        // The picked URI is returned to the exact intent the app started.
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        assertEquals(listOf(picked), handed.single()!!.toList())

        choose()
        tap(R.string.web_files_photo)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Bytes are written to the captures folder in the cache, under the URI's last path
        // segment, before RESULT_OK arrives; the page must then receive that same URI.
        File(File(activity.cacheDir, "captures"), photo.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), handed.last()!!.toList())
    }

    @Test
    fun actingAsAGroupTellsThePageWhichGroup() {
        lateinit var group: String
        // The group is made before the app first reads the identity, and its id is kept for the
        // script check.
        app.unlocked { _, identity -> group = StandIns.group(identity, "Tea club") }
        val map = page()
        // The acting-as control first reads as the self option.
        compose.onNodeWithText(app.text(R.string.acting_as, app.text(R.string.acting_self))).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Tea club")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Tea club").performClick()
        app.waitFor(app.text(R.string.acting_as, "Tea club"))
        // Every document of the page is told the group at its start.
        assertTrue(ActingScript.documentStart(group, ORIGIN) in ShadowWebViewCompat.scripts.getValue(map))
    }

    private companion object {
        /**
         * The platform origin every page path and bridge check is matched against.
         */
        const val ORIGIN = "https://${StandIns.PLATFORM_HOST}"
    }
}
