package raltevio.wallet

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import raltevio.wallet.platform.ActingScript
import raltevio.wallet.platform.ShadowWebViewCompat
import raltevio.wallet.platform.ShadowWebViewFeature
import raltevio.wallet.platform.navigate
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import stubs.server.StandIns

/**
 * The Solana Pay and web platform jobs (JOBS.md §2.3), each from the unlocked app. Robolectric's
 * WebView runs no page, so a page's part is played as the page would play it, on the view the app
 * made: its link taps, its file input. (Its bridge messages: platform/PlatformViewTest.kt.)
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

    /** The page's view, once PlatformView has made it and registered its bridge. */
    private fun page(): WebView {
        compose.waitUntil(15_000) { ShadowWebViewCompat.listeners.isNotEmpty() }
        return ShadowWebViewCompat.listeners.keys.single { it.second == "raltevioWalletBridge" }.first
    }

    private fun link(query: String) = "solana:" + URLEncoder.encode("https://${StandIns.MERCHANT_HOST}/checkout?$query", Charsets.UTF_8)

    /** Taps [id] where nothing scrolls (the tabs, a sheet over the page). */
    private fun tap(id: Int) {
        app.waitFor(id)
        compose.onNodeWithText(app.text(id)).performClick()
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
        val map = page()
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
    fun aPageIsHandedAChosenFileOrATakenPhoto() {
        app.unlocked()
        shadowOf(app.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.app as Application).grantPermissions(Manifest.permission.CAMERA)
        val map = page()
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
        val map = page()
        compose.onNodeWithText(app.text(R.string.acting_as, app.text(R.string.acting_self))).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Tea club")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Tea club").performClick()
        app.waitFor(app.text(R.string.acting_as, "Tea club"))
        // Every document of the page is told the group at its start.
        assertTrue(ActingScript.documentStart(group, ORIGIN) in ShadowWebViewCompat.scripts.getValue(map))
    }

    private companion object {
        const val ORIGIN = "https://${StandIns.PLATFORM_HOST}"
    }
}
