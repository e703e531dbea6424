/*
 * Walks the customer's address phase in MainActivity against the stub server. Robolectric shadows
 * grant fine location and set a last-known GPS fix. The test then checks rows filled from that
 * fix, from typed suggestions, from nearby-place cards and from a tap on the map picker, along
 * with the driver counts. Finally it reads the analytics events the server recorded, to check that
 * the completed-addresses event is sent only once every row has text.
 */
package cz.valbetia.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The address phase with location, suggestions, nearby drivers and cards, map pick and the address event. */
@RunWith(RobolectricTestRunner::class)
class CustomerAddressTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun addressPhaseFillsRowsFromLocationSuggestionsAndCards() {
        compose.loginCustomer()
        val app = RuntimeEnvironment.getApplication()
        // The grant and fix are set after login but before the location row is tapped, so they are
        // in place when the app looks them up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.0811; longitude = 14.4279; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)

        compose.onNodeWithTag("customer_row_current_location_0").performClick()
        compose.waitForTag("customer_nearby_drivers")
        compose.onNodeWithTag("customer_address_row_0").assertTextContains("Václavské náměstí 1, Praha 1 - Nové Město")
        compose.onNodeWithTag("customer_availability").assertTextContains("Řidiči v okolí: 2 (volní 1, obsazení 1)")
        compose.onNodeWithTag("customer_nearby_drivers").assertTextContains("Na mapě: 2 řidičů (volní 1, obsazení 1)")
        // The address event waits until every row has text.
        assertTrue(analyticsRowCounts().isEmpty())

        compose.onNodeWithTag("customer_address_row_1").performTextInput("Anděl")
        compose.waitForTag("customer_suggestion_0")
        compose.onNodeWithTag("customer_suggestion_0").performClick()
        compose.onNodeWithTag("customer_address_row_1").assertTextContains("Anděl, Nádražní 1, Praha 5 - Smíchov")

        // A card's action makes its place the destination; the category row filters the cards.
        compose.waitForTag("customer_nearby_card_card-2")
        // Picking the museum category must hide card-1 while card-2 stays available for its action
        // button.
        compose.onNodeWithTag("customer_nearby_category_Muzea").performScrollTo().performClick()
        assertTrue(compose.onAllNodesWithTag("customer_nearby_card_card-1").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag("customer_nearby_card_cta_card-2").performScrollTo().performClick()
        compose.onNodeWithTag("customer_address_row_1").assertTextContains("Pražský hrad, Praha 1 - Hradčany")

        // A new stop picked on the map (centred on the pickup) gets the address of the tapped point.
        compose.onNodeWithTag("customer_add_stop").performScrollTo().performClick()
        compose.onNodeWithTag("customer_row_map_pick_1").performScrollTo().performClick()
        compose.onNodeWithTag("customer_map_picker").performScrollTo().performTouchInput { click(center) }
        // Advances the main looper clock by 500 ms, so tap handling posted with a delay has run
        // before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The picker opens centred on the pickup, so a tap at its centre should resolve to the
        // pickup's address. That address arrives asynchronously, hence the 30-second wait.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("customer_address_row_1") and hasText("Václavské náměstí 1", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // The event is first sent with rowCount 2 (pickup and destination), then 3 after the added
        // stop. distinct keeps first-seen order, so [2, 3] also checks that order and that no
        // other count was sent.
        compose.waitUntil(30_000) { analyticsRowCounts().contains(3) }
        assertEquals(listOf(2, 3), analyticsRowCounts().distinct())
    }

    /**
     * Reads the recorded events under the same lock the tests use for all server state.
     */
    private fun analyticsRowCounts() = synchronized(stub.server.state) {
        stub.server.state.analytics.filter { it.optString("action") == "customer_addresses_completed" }.map { it.getJSONObject("meta").getInt("rowCount") }
    }
}
