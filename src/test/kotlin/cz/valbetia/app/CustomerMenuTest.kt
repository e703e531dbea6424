/*
 * Drives the customer's direct-ride scan, the menu panels and the profile page in MainActivity
 * against the stub server. The QR scanner never really runs. scanResult answers the activity the
 * app started for a result, using Robolectric's shadow, and returns a cancel or a payload. Tests
 * confirm server-side effects by reading stub.server.state under its lock. The last test replaces
 * the activity's Compose content so it can render CustomerOverlayHost alone.
 */
package cz.valbetia.app

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The direct ride, the menu overlays and the profile. */
@RunWith(RobolectricTestRunner::class)
class CustomerMenuTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Matches a substring and waits up to 30 s, because many texts come from server responses.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Hands the scanner's result back as the camera activity would. */
    private fun scanResult(payload: String?) {
        // Must run after the app has started the scan; otherwise there is no pending
        // activity-for-result to answer.
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult.intent
        // A null payload returns RESULT_CANCELED with no data. Any other payload returns
        // RESULT_OK, with the text in Intents.Scan.RESULT.
        shadow.receiveResult(request, if (payload == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, payload?.let { Intent().putExtra(Intents.Scan.RESULT, it) })
        compose.waitForIdle()
    }

    private fun openMenu(item: String) {
        compose.onNodeWithTag("customer_menu_button").performClick()
        // onLast picks the last node when more than one node shows the item's text.
        compose.onAllNodesWithText(item).onLast().performClick()
    }

    @Test
    fun directRideVerifiesScannedCodeAfterCancelAndRefusal() {
        compose.loginCustomer()
        compose.onNodeWithTag("customer_direct_ride_button").performScrollTo().performClick()
        // Lets the app start the scan activity, so scanResult has a request to answer.
        compose.waitForIdle()
        scanResult(null)
        compose.onNodeWithText("Skenování bylo zrušeno.").assertExists()

        compose.onNodeWithText("Skenovat QR kód znovu").performClick()
        scanResult("direct:unknown")
        waitForText("unknown QR code")
        // Asks the server to generate a payload for drv-1, so the third scan carries a code the
        // server accepts.
        val payload = post("/api/t-direct-ride", JSONObject().put("action", "generate").put("driverId", "drv-1")).getString("payload")
        compose.onNodeWithText("Skenovat QR kód znovu").performClick()
        scanResult(payload)
        waitForText("Řidič: Jan Novák")
        // Waits until the verifying message is gone, so the reference code is checked on the
        // finished result.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Ověřuji QR kód…").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ref. kód: 100001").assertExists()

        compose.onNodeWithText(t(AppLanguage.CS, "back")).performClick()
        compose.waitForTag("customer_continue_button")
    }

    @Test
    fun menuLeadsToFavouritesRidesSettingsDirectRideAndLogout() {
        compose.loginCustomer()
        openMenu("Oblíbení řidiči")
        waitForText("Jan Novák · Škoda Octavia, bílá · offline")
        // No driver has code 999999, so the server's error text must appear.
        compose.onNodeWithTag("customer_favorite_ref_code").performTextInput("999999")
        compose.onNodeWithTag("customer_favorite_add").performClick()
        waitForText("no driver with this code")
        compose.onNodeWithTag("customer_favorite_ref_code").performTextClearance()
        // The code is entered with a space. The expected name below shows it still matches driver
        // code 100003.
        compose.onNodeWithTag("customer_favorite_ref_code").performTextInput("100 003")
        compose.onNodeWithTag("customer_favorite_add").performClick()
        waitForText("Karel Černý")
        compose.onNodeWithTag("customer_favorite_remove_drv-1").performClick()
        compose.onNodeWithTag("customer_favorite_remove_confirm").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Jan Novák", substring = true).fetchSemanticsNodes().isEmpty() }
        // Removing drv-1 must leave only drv-3 in cus-1's favourites on the server.
        synchronized(stub.server.state) { assertEquals(listOf("drv-3"), stub.server.state.favorites["cus-1"]) }
        compose.onNodeWithTag("customer_panel_close").performScrollTo().performClick()

        openMenu("Seznam jízd (faktury)")
        waitForText("Faktura 2025-00001")
        compose.onNodeWithTag("customer_panel_close").performScrollTo().performClick()

        openMenu("Nastavení")
        compose.onNodeWithTag("customer_settings_theme_DARK").performScrollTo().performClick()
        // The chosen theme is marked with a leading "● ".
        compose.onNodeWithTag("customer_settings_theme_DARK").assertTextContains("● " + t(AppLanguage.CS, "theme_dark"))
        compose.onNodeWithTag("customer_settings_lang_EN").performScrollTo().performClick()
        // From here the UI is English, so later labels are looked up with AppLanguage.EN.
        compose.onNodeWithText(t(AppLanguage.EN, "settings")).assertExists()
        compose.onNodeWithTag("customer_settings_app").performScrollTo().performClick()
        // nextStartedActivity returns the app-settings intent and removes it from the shadow's
        // queue.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        compose.onNodeWithTag("customer_panel_close").performScrollTo().performClick()

        openMenu("Direct jízda")
        compose.waitForIdle()
        scanResult(null)
        // The scan is cancelled first so the back action is on screen.
        compose.onNodeWithText(t(AppLanguage.EN, "back")).performClick()
        openMenu(t(AppLanguage.EN, "logout"))
        compose.waitForTag("login_button")
    }

    @Test
    fun profileShowsPassengerHomeAndLogsOut() {
        compose.loginCustomer()
        compose.onNodeWithTag("customer_profile_button").performClick()
        compose.onNodeWithText("Přihlášeno jako cestující").assertExists()
        compose.onNodeWithTag("role_home_logout").performClick()
        compose.waitForTag("login_button")
    }

    /** Nothing in the app opens these overlays yet; each shows only its back action, which closes it. */
    @Test
    fun placeholderOverlaysCloseWithBack() {
        // Held in the test, so the test can switch the overlay and check that closing reset it.
        var overlay by mutableStateOf(CustomerOverlayType.NONE)
        // The first child of the content view is the app's ComposeView. setContent on it replaces
        // the whole app UI with the overlay host.
        val root = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        compose.runOnUiThread {
            // The tenth argument is the close callback, which sets the overlay back to NONE; every
            // other callback does nothing.
            root.setContent { CustomerOverlayHost(overlay, AppLanguage.CS, AppThemeMode.AUTO, "cus-1", "Eva", "Odhlásit", {}, {}, {}, { overlay = CustomerOverlayType.NONE }, {}, {}, {}, {}, {}) }
        }
        for (type in listOf(CustomerOverlayType.MAP_PICKER, CustomerOverlayType.CHAT, CustomerOverlayType.DIRECT_RIDE, CustomerOverlayType.DRIVER_PREFS)) {
            overlay = type
            // Each listed overlay must show back as its first menu action, and pressing it must
            // close the overlay.
            compose.onNodeWithTag("fullscreen_menu_action_0").assertTextContains(t(AppLanguage.CS, "back")).performClick()
            assertEquals(CustomerOverlayType.NONE, overlay)
        }
    }
}
