/*
 * Starts MainActivity with the stub server running and checks that the Czech login title, button
 * and label are displayed. It then copies the window into a bitmap and writes it as a PNG to
 * target/screenshots/start.png.
 */
package cz.valbetia.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start. The stand-in runs, MainActivity opens on the login screen, and a screenshot is written. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun opensLoginScreenInCzechAndWritesScreenshot() {
        compose.onNodeWithText("Movalo přihlášení").assertIsDisplayed()
        compose.onNodeWithTag("login_button").assertIsDisplayed()
        compose.onNodeWithText("Přihlásit").assertIsDisplayed()

        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // Stays -1 unless the PixelCopy callback runs, so the check below also fails if the
        // callback never fires.
        var result = -1
        compose.runOnUiThread { PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper())) }
        // The callback is posted to the main looper, and idling it runs the callback before the
        // result is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        val out = File("target/screenshots/start.png")
        // Creates target/screenshots when it is missing. The quality value of 100 has no effect
        // for PNG, which is lossless.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
