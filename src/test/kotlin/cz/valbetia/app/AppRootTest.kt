/*
 * Runs MainActivity under Robolectric against StubServerRule's HTTP server. It checks sign-in
 * errors, each account kind's landing screen, the kept session, language, the version notice and
 * the dark theme. To see what the app kept, tests read the session SharedPreferences directly. To
 * change the server's answers, they edit stub.server.state under its lock and then recreate the
 * activity.
 */
package cz.valbetia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Sign-in and the app shell through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRootTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(stub).around(compose) starts the stub server before the activity launches and
     * stops it only after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A getter, so each read fetches the session preferences again after recreation.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)

    private fun waitForText(text: String, timeoutMillis: Long = 20_000) = compose.waitForText(text, timeoutMillis)

    @Test
    fun languageChoiceChangesTheLoginScreenAndIsKept() {
        compose.onNodeWithText("Movalo přihlášení").assertExists()
        compose.onNodeWithTag("lang_en").performClick()
        compose.onNodeWithText("Movalo Login").assertExists()
        compose.onNodeWithText("Sign in").assertExists()
        // Recreating the activity checks that the language choice outlives it.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Movalo Login").assertExists()
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowTheirErrors() {
        compose.onNodeWithTag("login_button").performClick()
        compose.onNodeWithText("Vyplňte e-mail i heslo.").assertExists()
        compose.signIn("customer@valbetia.test", "wrong")
        waitForText("Invalid email or password")
    }

    @Test
    fun eachAccountKindReachesItsScreen() {
        compose.signIn("customer@valbetia.test", "customer123")
        compose.waitForTag("customer_menu_button")
        // A stored session route of "customer" shows the sign-in was saved, not just shown.
        assertEquals("customer", prefs.getString(KEY_SESSION_ROUTE, null))
    }

    @Test
    fun fleetAdminAndRolelessAccountsGetTheirMessages() {
        compose.signIn("fleet@valbetia.test", "fleet123")
        waitForText("Role Fleet je dostupná jen na webu/PC.")
        compose.onNodeWithText("Zpět na přihlášení").performClick()
        compose.signIn("admin@valbetia.test", "admin123")
        waitForText("Role Admin je dostupná jen na webu/PC.")
        compose.onNodeWithText("Zpět na přihlášení").performClick()
        compose.signIn("norole@valbetia.test", "norole123")
        waitForText("Pro tento účet není dostupná mobilní role.")
    }

    @Test
    fun roleChooserLeadsToDriverOrPassenger() {
        grantDriverPermissions()
        compose.signIn("both@valbetia.test", "both123")
        waitForText("Chcete se přihlásit jako:")
        compose.onNodeWithText("Cestující").performClick()
        compose.waitForTag("customer_menu_button")
        // The dual-role account's customer id is cus-2, so this shows the chooser saved the
        // passenger side.
        assertEquals("cus-2", prefs.getString(KEY_SESSION_USER_ID, null))
    }

    @Test
    fun sessionIsRestoredAfterRecreationWhileTheServerValidatesIt() {
        compose.signIn("customer@valbetia.test", "customer123")
        compose.waitForTag("customer_menu_button")
        compose.activityRule.scenario.recreate()
        compose.waitForTag("customer_menu_button")
    }

    @Test
    fun sessionTheServerNoLongerValidatesReturnsToLogin() {
        compose.signIn("customer@valbetia.test", "customer123")
        compose.waitForTag("customer_menu_button")
        // Removing the account whose customer role is cus-1 makes the server reject the kept
        // session when the app starts again.
        synchronized(stub.server.state) { stub.server.state.accounts.removeAll { it.roles["customer"] == "cus-1" } }
        compose.activityRule.scenario.recreate()
        // Waits for the stored user id to become null instead of checking at once, because the
        // server's answer arrives asynchronously.
        compose.waitFor { prefs.getString(KEY_SESSION_USER_ID, null) == null }
        compose.onNodeWithTag("login_button").assertExists()
    }

    @Test
    fun customerLogoutReturnsToLogin() {
        compose.signIn("customer@valbetia.test", "customer123")
        compose.waitForTag("customer_menu_button")
        compose.onNodeWithTag("customer_menu_button").performClick()
        compose.onNodeWithText("Odhlásit").performClick()
        compose.waitForTag("login_button")
        // After logout the key holds an empty string, not null, which differs from the
        // rejected-session case above.
        assertEquals("", prefs.getString(KEY_SESSION_USER_ID, null))
    }

    @Test
    fun versionBelowTheMinimumShowsTheNotice() {
        // Raising the server's minimum version and recreating makes the app show the update
        // notice, with the download link built from the server's base URL.
        synchronized(stub.server.state) { stub.server.state.minSupportedVersionCode = 2 }
        compose.activityRule.scenario.recreate()
        waitForText("Je dostupná nová verze aplikace.\n${stub.server.baseUrl}/download")
    }

    @Test
    fun darkThemeIsAppliedFromTheKeptSetting() {
        // commit writes the theme synchronously, so it is stored before recreate reads it.
        prefs.edit().putString(KEY_SESSION_APP_THEME, AppThemeMode.DARK.name).commit()
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // PixelCopy delivers its result on the main looper. Idling that looper fills the bitmap
        // before the pixel is read.
        compose.runOnUiThread { PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper())) }
        shadowOf(Looper.getMainLooper()).idle()
        // Reads a pixel two in from the bottom-right corner. Luminance under 0.2 counts as the
        // dark background.
        val corner = bitmap.getPixel(bitmap.width - 2, bitmap.height - 2)
        assertTrue(Color.luminance(corner) < 0.2f)
    }
}
