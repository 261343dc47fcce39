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
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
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
import raltevio.wallet.platform.PageLog
import raltevio.wallet.platform.ShadowWebViewCompat
import raltevio.wallet.platform.ShadowWebViewFeature
import raltevio.wallet.platform.navigate
import raltevio.wallet.platform.post
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import stubs.server.StandIns

/**
 * The Solana Pay and web platform jobs (JOBS.md §2.3), each from the unlocked app. Robolectric's
 * WebView runs no page, so a page's part is played as the page would play it: its bridge messages
 * through PlatformView's own listener (platform/PageBridge.kt), its link taps, its file input.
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
        ShadowWebViewCompat.listeners.clear()
        ShadowWebViewCompat.scripts.clear()
    }

    /** The page view that has loaded [path] of the platform origin, once it has. */
    private fun page(path: String): WebView {
        val url = ORIGIN + path
        fun views() = ShadowWebViewCompat.listeners.keys.map { it.first }.distinct()
        fun find() = views().firstOrNull { shadowOf(it).lastLoadedUrl == url }
        try {
            compose.waitUntil(60_000) { find() != null }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("$url never loaded: ${views().map { shadowOf(it).lastLoadedUrl }} ${PageLog.recent.entries().map { it.text }}", e)
        }
        return find()!!
    }

    private fun link(query: String) = "solana:" + URLEncoder.encode("https://${StandIns.MERCHANT_HOST}/checkout?$query", Charsets.UTF_8)

    /** Taps [id] where nothing scrolls (the tabs, a sheet over the page). */
    private fun tap(id: Int) {
        app.waitFor(id)
        compose.onNodeWithText(app.text(id)).performClick()
    }

    /** Taps [id] once it is enabled (a page's sheet arms its confirm button after a moment). */
    private fun tapArmed(id: Int) {
        val text = app.text(id)
        val button = hasText(text) and hasClickAction()
        compose.waitUntil(5_000) { compose.onAllNodes(button and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
    }

    /** The page's request [method] over [view]'s bridge; the replies list fills when it is answered. */
    private fun ask(view: WebView, method: String, params: String = "{}", id: Int = 1) =
        post(view, """{"id":$id,"method":"$method","params":$params}""")

    private fun answer(replies: List<String>): Map<String, Any?> {
        try {
            compose.waitUntil(15_000) { replies.isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("no answer; the screen:\n" + compose.onRoot().printToString(), e)
        }
        return Json.decodeObject(replies.single())
    }

    @Test
    fun aPaymentLinkFromOutsideIsReviewedSignedAndLands() {
        val account = app.unlocked()
        StandIns.fund(account.address, 1_000_000_000)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link("amount=2000000&order=tea")))
        app.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view) }
        app.click(R.string.solpay_continue)
        app.click(R.string.solpay_sign)
        app.waitFor(R.string.solpay_landed)
        assertEquals(1_000_000_000L - 2_000_000 - 5_000, rpc.getBalance(account.address))
    }

    @Test
    fun aPaymentLinkOnAPageComesToTheAppWhereItIsDeclinedOrRefused() {
        val account = app.unlocked()
        StandIns.fund(account.address, 1_000_000_000)
        compose.waitUntil(15_000) { ShadowWebViewCompat.listeners.isNotEmpty() }
        val map = ShadowWebViewCompat.listeners.keys.first().first
        assertTrue(navigate(map, link("amount=2000000&order=tea")))
        app.click(R.string.solpay_continue)
        app.waitFor(R.string.solpay_sign)
        app.click(R.string.decline)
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

        val (origins, _) = ShadowWebViewCompat.listeners.getValue(map to "raltevioWalletBridge")
        assertEquals(setOf(ORIGIN), origins)
        assertTrue(ShadowWebViewCompat.scripts.getValue(map).any { "raltevioWallet" in it && "\"origin\":\"$ORIGIN\"" in it })
    }

    @Test
    fun aPagesConnectIsApprovedAndItsMessageDeclinedInTheSheet() {
        val account = app.unlocked()
        val map = page("/")

        val connect = ask(map, "connect")
        tapArmed(R.string.web_connect_allow)
        assertTrue(account.address in connect.single())

        val message = Base64.getEncoder().encodeToString("hello".toByteArray())
        val declined = ask(map, "signMessage", """{"account":"${account.address}","message":"$message"}""")
        tap(R.string.web_cancel)
        assertEquals(4001.0, (answer(declined)["error"] as Map<*, *>)["code"])
    }

    @Test
    fun aPageIsHandedAChosenFileOrATakenPhoto() {
        app.unlocked()
        shadowOf(app.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.app as Application).grantPermissions(Manifest.permission.CAMERA)
        val map = page("/")
        val handed = mutableListOf<Array<Uri>?>()
        val input = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        fun choose() = shadowOf(map).webChromeClient.onShowFileChooser(map, ValueCallback { handed += it }, input)
        lateinit var activity: Activity
        app.scenario.onActivity { activity = it }

        choose()
        tap(R.string.web_files_choose)
        val picked = Uri.parse("content://media/picked/1")
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        assertEquals(listOf(picked), handed.single()!!.toList())

        choose()
        tap(R.string.web_files_photo)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(File(activity.cacheDir, "captures"), photo.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), handed.last()!!.toList())
    }

    @Test
    fun actingAsAGroupTellsThePageWhichGroup() {
        lateinit var group: String
        app.unlocked { _, identity -> group = StandIns.group(identity, "Tea club") }
        val map = page("/")
        compose.onNodeWithText(app.text(R.string.acting_as, app.text(R.string.acting_self))).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Tea club")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Tea club").performClick()
        app.waitFor(app.text(R.string.acting_as, "Tea club"))
        // The open page is told at once, and every later document at its start.
        assertTrue(ActingScript.change(group, ORIGIN) in shadowOf(map).lastEvaluatedJavascript.orEmpty())
        assertTrue(ActingScript.documentStart(group, ORIGIN) in ShadowWebViewCompat.scripts.getValue(map))
    }

    private companion object {
        const val ORIGIN = "https://${StandIns.PLATFORM_HOST}"
    }
}
