package raltevio.wallet

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.camera.StandInCamera

/** The identity jobs (JOBS.md §2.4: 27–30 and 35), each from the start, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class IdentityJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)

    /** The phone's cameras, the front one seeing a face-sized grey picture, and the app allowed to use them. */
    private fun cameras() {
        StandInCamera.install(app.app)
        StandInCamera.front = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(150, 120, 100)) }
        shadowOf(app.app as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Robolectric finds no face, so the check starts on its own six seconds after the camera has
     * settled: frames flow a while in real time, then the main clock moves on.
     */
    private fun waitForTheCheckToStart() {
        app.waitFor(R.string.verify_countdown)
        val settled = System.currentTimeMillis() + 5_000
        compose.waitUntil(15_000) { System.currentTimeMillis() > settled }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
    }

    @Test
    fun aPasswordAccountPassesTheFaceCheckIntoThePinStep() {
        app.start()
        cameras()
        app.click(R.string.doors_create_button)
        app.type(R.string.username_field, "face_check")
        app.click(R.string.username_continue_button)
        app.type(R.string.sign_in_password_label, "correct horse battery")
        app.type(R.string.create_password_again_label, "correct horse battery")
        app.click(R.string.sign_in_recover_unlock)
        app.click(R.string.create_not_yet)
        app.click(R.string.verify_action_start)
        waitForTheCheckToStart()
        app.waitFor(R.string.verify_passed_title, 60_000)
        app.waitFor(app.text(R.string.verify_passed_username, "face_check"))
        app.click(R.string.verify_done_button)
        app.setPin(AppHarness.PIN)
        app.waitFor(R.string.tab_money)
    }
}
