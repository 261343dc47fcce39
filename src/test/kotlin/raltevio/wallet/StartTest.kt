package raltevio.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The start (README): the app opened as a user opens it, here. Robolectric starts [MainActivity]
 * from the launcher's intent with the host's stand-ins up, and the first screen is drawn to
 * `target/start/first-screen.png`. On a fresh install that is the doors screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun freshInstallOpensOnTheDoors() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The host's parts: the key store stand-in, and WorkManager, which a phone starts itself.
        AndroidKeyStoreProvider.install()
        WorkManager.initialize(app, Configuration.Builder().build())
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launcher).use { scenario ->
            val create = app.getString(R.string.doors_create_button)
            // The vault is read off the main thread; the doors follow once it is found empty.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(create).fetchSemanticsNodes().isNotEmpty() }
            for (door in listOf(R.string.doors_create_button, R.string.doors_log_in_button, R.string.recover_door_button, R.string.scan_button)) {
                compose.onNodeWithText(app.getString(door)).assertIsDisplayed()
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                val file = File("target/start/first-screen.png")
                file.parentFile!!.mkdirs()
                file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("first screen: ${file.absolutePath}")
            }
        }
    }
}
