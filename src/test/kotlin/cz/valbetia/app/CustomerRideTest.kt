/*
 * Checks the passenger side of the app end to end: MainActivity is driven through Compose test
 * tags while the HTTP stub server plays the backend and the driver. Each test signs in through
 * `loginCustomer`, builds a route with `enterRoute`, then either places orders through the UI or
 * acts as driver drv-1 with `driverPost`. After each step it waits for the screen to catch up,
 * using `waitForTag`, `waitForStatus` or `waitUntil`. Assertions then read the server's recorded
 * orders, reviews and analytics while holding the state object's monitor. The top-level helpers
 * are `internal`, so other test classes in the package can use the same flows.
 */
package cz.valbetia.app

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The order, its tracking and the whole ride from the passenger's order to the review. */
@RunWith(RobolectricTestRunner::class)
class CustomerRideTest {
    /**
     * The stub server rule is the outer link of the chain below, so the server is up before the
     * activity launches and stops only after the activity is torn down.
     */
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A getter rather than a stored value, so it is read from the running server when used, not
     * while the rules are still being built.
     */
    private val state get() = stub.server.state

    @Test
    fun orderCarriesCategoryPaymentDriverPrefsAndFavouriteDriver() {
        compose.loginCustomer()
        compose.enterRoute("Václavské", "Florenc")
        // Only the nearby free driver's categories are offered; card payment cannot be chosen.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("customer_category_eko") and hasText("(nedostupné)", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Clicking the unavailable eko category must not change the selection, so the next line
        // still expects Cokoli marked with the ● bullet.
        compose.onNodeWithTag("customer_category_eko").performScrollTo().performClick()
        compose.onNodeWithTag("customer_category_cokoli").assertTextContains("● Cokoli · 200 Kč", substring = true)
        compose.onNodeWithTag("customer_category_komfort3").performScrollTo().performClick()
        // A CARD click is expected to leave CASH selected, as the assertion on the next line
        // requires.
        compose.onNodeWithTag("customer_payment_CARD").performScrollTo().performClick()
        compose.onNodeWithTag("customer_payment_CASH").assertTextContains("● Hotovost")
        compose.onNodeWithTag("customer_payment_QR").performScrollTo().performClick()
        compose.onNodeWithTag("customer_driver_prefs_toggle").performScrollTo().performClick()
        compose.onNodeWithTag("customer_driver_prefs_seat").performScrollTo().performClick()
        // The favourite-driver target for drv-1 appears only after loading, so the test waits for
        // it before scrolling to it.
        compose.waitForTag("customer_favorite_target_drv-1")
        compose.onNodeWithTag("customer_favorite_target_drv-1").performScrollTo().performClick()
        compose.onNodeWithTag("customer_order_button").performScrollTo().assertTextContains("Objednat · 240 Kč").performClick()
        compose.onNodeWithTag("customer_confirm_order_button").performScrollTo().performClick()
        compose.waitForTag("customer_order_status")

        // `single()` throws unless exactly one order exists, which also proves the confirm step
        // did not create two orders.
        val order = synchronized(state) { state.orders.single() }
        // `driverPrefs` is nullable, so without any seat preference the last element would be
        // null, and the comparison would fail against "front".
        assertEquals(listOf("komfort3", "qr_before", "drv-1", "front"), listOf(order.serviceCategory, order.paymentPreference, order.requestedDriverId, order.driverPrefs?.optString("seat")))
        // Only one `customer_payment_selected` event may be logged: the earlier CARD click must
        // leave no trace, and the QR click records "qr_before".
        val payments = synchronized(state) { state.analytics.filter { it.optString("action") == "customer_payment_selected" }.map { it.optString("paymentPreference") } }
        assertEquals(listOf("qr_before"), payments)
    }

    @Test
    fun orderErrorsAreShown() {
        compose.loginCustomer()
        // Only the pickup is chosen from a suggestion; "Nikde" is typed into the destination row
        // without picking one, so the order goes out with no destination.
        compose.onNodeWithTag("customer_address_row_0").performTextInput("Václavské")
        compose.pickSuggestion()
        compose.onNodeWithTag("customer_address_row_1").performTextInput("Nikde")
        compose.onNodeWithTag("customer_continue_button").performScrollTo().performClick()
        compose.orderAndConfirm()
        compose.waitForTag("customer_order_error")
        compose.onNodeWithTag("customer_order_error").assertTextContains("Chybí cílová destinace.")

        // The server's refusal is shown as it comes.
        compose.onNodeWithTag("customer_active_back").performScrollTo().performClick()
        // The half-typed destination is cleared first, so the new query does not get appended to
        // "Nikde".
        compose.onNodeWithTag("customer_address_row_1").performTextClearance()
        // A null pickup keeps the pickup already chosen and fills only row 1.
        compose.enterRoute(null, "Florenc")
        // An order is created over HTTP before the UI orders, so the UI's request meets the
        // server's refusal that is asserted below.
        placeOrderOverHttp()
        compose.orderAndConfirm()
        compose.waitForTag("customer_order_error")
        compose.onNodeWithTag("customer_order_error").assertTextContains("passenger already has an active order")
    }

    @Test
    fun activeOrderIsRestoredAtLogin() {
        // The order exists before sign-in, so the app has to load it at login; that is why login
        // waits for the order status instead of the continue button.
        placeOrderOverHttp()
        compose.loginCustomer(waitTag = "customer_order_status")
        compose.onNodeWithTag("customer_order_status").assertTextContains("Stav: OFFERED")
    }

    @Test
    fun trackingShowsDriverAndHandlesRouteChangeAndChat() {
        compose.loginCustomer()
        compose.enterRoute("Václavské", "Florenc")
        val orderId = compose.orderTakenByDriver()

        // drv-1 proposes a new drop-off for the running order, which should bring up the
        // passenger's approve and reject controls.
        driverPost(JSONObject().put("action", "driver_route_change_propose").put("orderId", orderId).put("dropoff", JSONObject().put("label", "Dejvická 1")))
        compose.waitForTag("customer_route_change_approve")
        compose.onNodeWithText("Nový cíl: Dejvická 1").assertExists()
        compose.onNodeWithTag("customer_route_change_approve").performScrollTo().performClick()
        // The proposal is resolved once its approve button is gone; only after that is the route
        // length from the new drop-off checked.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("customer_route_change_approve").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("customer_route_km").assertTextContains("Trasa: 3.4 km")
        driverPost(JSONObject().put("action", "driver_route_change_propose").put("orderId", orderId).put("dropoff", JSONObject().put("label", "Anděl")))
        compose.waitForTag("customer_route_change_reject")
        compose.onNodeWithTag("customer_route_change_reject").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("customer_route_change_reject").fetchSemanticsNodes().isEmpty() }
        // A rejected proposal leaves the approved Dejvická drop-off in place and clears the
        // pending proposal to null.
        synchronized(state) { assertEquals("Dejvická 1" to null, state.order(orderId).dropoff.label to state.order(orderId).proposal) }
        // With the route service down, an approval that the server took still counts: no error, no proposal left.
        synchronized(state) { state.downPaths.add("/api/mapy/route") }
        // Blocking "/api/mapy/route" makes that path unavailable on the stub, while the approval
        // itself still goes through the orders endpoint.
        driverPost(JSONObject().put("action", "driver_route_change_propose").put("orderId", orderId).put("dropoff", JSONObject().put("label", "Anděl")))
        compose.waitForTag("customer_route_change_approve")
        compose.onNodeWithTag("customer_route_change_approve").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("customer_route_change_approve").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("service unavailable").assertDoesNotExist()
        // The blocked paths are cleared inside the same lock, so the chat steps below run with the
        // route service back up.
        synchronized(state) { assertEquals("Anděl", state.order(orderId).dropoff.label); state.downPaths.clear() }

        // The chat message is posted straight to the chat endpoint with the driver role, and the
        // passenger's screen labels it with "Řidič:".
        post("/api/t-orders/chat", JSONObject().put("orderId", orderId).put("userId", "drv-1").put("role", "driver").put("text", "Jsem na cestě"))
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Řidič: Jsem na cestě").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("customer_chat_input").performScrollTo().performTextInput("Děkuji")
        compose.onNodeWithTag("customer_chat_send").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Já: Děkuji").fetchSemanticsNodes().isNotEmpty() }
        // The passenger's own message has to reach the server as the newest entry, with role
        // "passenger".
        synchronized(state) { assertEquals("passenger", state.order(orderId).chat.last().senderRole) }
    }

    @Test
    fun rideGoesFromOrderThroughDriverToReviewAndBackToAddresses() {
        compose.loginCustomer()
        compose.enterRoute("Václavské", "Florenc")
        val orderId = compose.orderTakenByDriver()
        // Each driver action is posted only after the previous status is shown, so the three steps
        // reach the server in order, and the screen is checked between them.
        for ((action, status) in listOf("arrived_pickup" to "ARRIVED_PICKUP", "start_ride" to "IN_PROGRESS", "outcome" to "COMPLETED")) {
            driverPost(JSONObject().put("action", action).put("orderId", orderId))
            compose.waitForStatus(status)
            if (status == "ARRIVED_PICKUP") compose.onNodeWithText("Řidič čeká na místě vyzvednutí.").assertExists()
        }

        // After COMPLETED, the review form replaces the tracking screen.
        compose.waitForTag("customer_review_submit")
        compose.onNodeWithTag("customer_review_star_4").performScrollTo().performClick()
        compose.onNodeWithTag("customer_review_note").performScrollTo().performTextInput("Příjemná jízda")
        compose.onNodeWithTag("customer_review_add_favorite").performScrollTo().performClick()
        compose.onNodeWithTag("customer_review_submit").performScrollTo().performClick()

        // The continue button shows the passenger is back on the address screen, so the review has
        // been submitted.
        compose.waitForTag("customer_continue_button")
        synchronized(state) {
            val review = state.reviews.last()
            assertEquals(listOf(orderId, "drv-1", 4, "Příjemná jízda"), listOf(review.optString("orderId"), review.optString("driverId"), review.optInt("rating"), review.optString("text")))
            // The "add favourite" tap is checked only through analytics: an event whose meta
            // carries drv-1 as the driver.
            assertTrue(state.analytics.any { it.optString("action") == "customer_add_favorite" && it.optJSONObject("meta")?.optString("driverId") == "drv-1" })
        }
    }

    /** drv-1 comes on duty at the pickup, gets the order offered and accepts it. */
    private fun AndroidComposeTestRule<*, *>.orderTakenByDriver(): String {
        // A FREE heartbeat from drv-1 at the given position with a 3000 m pickup radius is sent
        // before ordering, so the server has a free driver to offer the order to.
        driverPost(JSONObject().put("status", "FREE").put("position", JSONObject().put("lat", 50.0810).put("lon", 14.4280)).put("pickupRadiusMeters", 3000), "/api/t-drivers/heartbeat")
        orderAndConfirm()
        waitForStatus("OFFERED")
        // Only one order exists in these tests, so the single order is the one just offered.
        val orderId = synchronized(state) { state.orders.single().id }
        driverPost(JSONObject().put("action", "respond").put("decision", "accept").put("orderId", orderId))
        waitForStatus("ACCEPTED")
        onNodeWithText("Řidič: drv-1").assertExists()
        return orderId
    }

    /**
     * Creates an order for cus-1 with label-only pickup and drop-off, bypassing the UI.
     */
    private fun placeOrderOverHttp() = post(
        "/api/t-orders",
        JSONObject().put("passengerId", "cus-1").put("pickup", JSONObject().put("label", "Karlovo")).put("dropoff", JSONObject().put("label", "Vyšehrad")),
    )
}

/**
 * `runBlocking` holds the calling test thread until the HTTP call finishes and returns its result.
 */
internal fun post(path: String, body: JSONObject) = runBlocking { httpRequest("POST", path, body) }

/**
 * Adds driverId "drv-1" to the given body; `JSONObject.put` changes that same object, so a
 * caller's object also gains the field. The default path is the orders endpoint, and heartbeats
 * pass their own path.
 */
internal fun driverPost(body: JSONObject, path: String = "/api/t-orders") = post(path, body.put("driverId", "drv-1"))

/** Signs the seeded passenger in through the login screen and waits for the passenger's screen. */
internal fun AndroidComposeTestRule<*, *>.loginCustomer(waitTag: String = "customer_continue_button") {
    // These are the seeded passenger's credentials; the wait tag lets a caller wait for a
    // different first screen, such as a restored order.
    signIn("customer@valbetia.test", "customer123")
    waitForTag(waitTag)
}

/**
 * The node must carry the status tag and have text equal to "Stav: <status>", and the wait gives
 * up after 30 seconds.
 */
internal fun AndroidComposeTestRule<*, *>.waitForStatus(status: String) =
    waitUntil(30_000) { onAllNodes(hasTestTag("customer_order_status") and hasText("Stav: $status")).fetchSemanticsNodes().isNotEmpty() }

internal fun AndroidComposeTestRule<*, *>.pickSuggestion() {
    // Suggestions come back asynchronously, so the first one is waited for before it is tapped.
    waitForTag("customer_suggestion_0")
    onNodeWithTag("customer_suggestion_0").performClick()
}

/** Fills pickup (unless null) and destination from the first suggestion and continues to the order. */
internal fun AndroidComposeTestRule<*, *>.enterRoute(from: String?, to: String) {
    // The list index picks the address row, so skipping a null pickup still leaves the destination
    // in row 1.
    listOf(from, to).forEachIndexed { i, query ->
        if (query == null) return@forEachIndexed
        onNodeWithTag("customer_address_row_$i").performTextInput(query)
        pickSuggestion()
    }
    onNodeWithTag("customer_continue_button").performScrollTo().performClick()
    // Waiting for the order button means the continue step has opened the order screen.
    waitForTag("customer_order_button")
}

/**
 * Nothing is awaited here; each caller waits for the status or error it expects.
 */
internal fun AndroidComposeTestRule<*, *>.orderAndConfirm() {
    onNodeWithTag("customer_order_button").performScrollTo().performClick()
    onNodeWithTag("customer_confirm_order_button").performScrollTo().performClick()
}
