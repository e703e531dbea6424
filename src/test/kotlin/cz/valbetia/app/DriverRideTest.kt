/*
 * Runs MainActivity under Robolectric against the server from StubServerRule and walks a driver
 * through each ride phase: accept, drive to the pickup, arrive, start, finish, cancel and restart.
 * The helpers build on each other: signIn makes drv-1 FREE, acceptRide seeds and dispatches an
 * order, and arrive, start and finish each tap a phase's button until the server's order status
 * follows. Tests touch the server's state only through stand, and check the phase the app keeps in
 * preferences under phase_<orderId> against the server's status.
 */
package cz.valbetia.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cz.valbetia.stubs.ChatMessage
import cz.valbetia.stubs.LatLon
import cz.valbetia.stubs.Place
import cz.valbetia.stubs.StubState
import cz.valbetia.stubs.now
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The driver's ride from an accepted order to its end, as MainActivity runs it against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriverRideTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The stub rule is outer, so the server runs and the API base property is set before the
     * compose rule launches the activity, and the server stops only after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Runs block on the server's state while holding that state's monitor, so each read or edit
     * here is one step against other code locking the same object.
     */
    private fun <T> stand(block: StubState.() -> T): T = synchronized(stub.server.state) { stub.server.state.block() }
    /**
     * Unlike an assertion, this returns false when nothing matches, so it can sit inside waitFor.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches substrings, so "Vyrazit" is also found inside "Vyrazit\nza", which is why start
     * checks for both.
     */
    private fun shownText(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = compose.waitFor(15_000, condition)
    private fun click(tag: String) {
        waitFor { shown(tag) }
        // A semantics click reaches the node even where it lies outside the window, where a touch
        // would miss.
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun phaseKept(orderId: String) = prefs.getString("phase_$orderId", null)
    private fun status(orderId: String) = stand { order(orderId).status }

    private fun signIn() {
        compose.signInDriver()
        click("menu_status")
        // The status menu sets the driver free; the wait holds until the server's record for drv-1
        // shows FREE.
        waitFor { stand { drivers.getValue("drv-1").status } == "FREE" }
    }

    /** A passenger's order from Náměstí Míru (beside the driver) to Florenc, accepted in the app. */
    private fun acceptRide(payment: String = "cash_before", stops: List<Place> = emptyList()): String {
        // Creation and dispatch happen in one stand call; only the new order's id leaves it.
        val id = stand {
            createOrder(
                "cus-3", "Tomáš Beneš", "new", "cokoli", payment, Place("Náměstí Míru 1", LatLon(50.0755, 14.4376)),
                Place("Florenc", LatLon(50.0902, 14.4395)), stops, null,
            ).also { dispatch(it) }.id
        }
        click("menu_incoming-accept")
        waitFor { shown("menu_to-pickup-arrived") }
        return id
    }

    private fun arrive(orderId: String) {
        // Arrival takes two taps: the first only arms it and shows "(ještě jednou)", the second
        // reports it to the server.
        click("menu_to-pickup-arrived")
        waitFor { shownText("(ještě jednou)") }
        click("menu_to-pickup-arrived")
        waitFor { status(orderId) == "ARRIVED_PICKUP" && shown("menu_waiting-start-ride") }
    }

    /** Start once the countdown allows it, answering the payment question where one is asked. */
    private fun start(orderId: String, answer: String?) {
        // The start button reads "Vyrazit\nza" while its countdown runs; the wait passes once
        // plain "Vyrazit" shows without it.
        waitFor { shownText("Vyrazit") && !shownText("Vyrazit\nza") }
        click("menu_waiting-start-ride")
        // A null answer is for rides that ask no payment question, such as card_gateway.
        answer?.let { click(it) }
        waitFor { status(orderId) == "IN_PROGRESS" && shown("menu_in-progress-finish") }
    }

    private fun finish(orderId: String, rating: Int, method: String?) {
        // Finishing also takes two taps; the second opens the card with rating and payment
        // choices.
        click("menu_in-progress-finish")
        waitFor { shownText("Jsem v cíli\n(ještě jednou)") }
        click("menu_in-progress-finish")
        // The five stars share the card's row, and the chosen one is tapped.
        waitFor { shown("ride_rating_$rating") }
        // Each star's width in window pixels, e.g. [48.0, 48.0, 48.0, 48.0, 47.5]; the check
        // passes when none is zero and widest and narrowest differ by at most one pixel.
        val widths = (1..5).map { compose.onNodeWithTag("ride_rating_$it").fetchSemanticsNode().boundsInWindow.width }
        assertTrue("$widths", widths.min() > 0f && widths.max() - widths.min() <= 1f)
        // A touch click, so the chosen star must really lie within the window.
        compose.onNodeWithTag("ride_rating_$rating").performClick()
        // For example, "qr" taps ride_pay_qr; null taps no payment button.
        method?.let { click("ride_pay_$it") }
        click("ride_finish_submit")
        waitFor { status(orderId) == "COMPLETED" }
    }

    @Test
    fun r1r4ToPickupNavigationHelpShieldAndArrivalByDoubleTap() {
        signIn()
        val id = acceptRide()
        assertEquals("ACCEPTED", phaseKept(id))
        click("menu_gps-topickup")
        // Navigation to the pickup starts an intent whose data holds the pickup's coordinates,
        // 50.0755 and 14.4376.
        assertEquals("google.navigation:q=50.0755,14.4376", shadowOf(compose.activity).nextStartedActivity.data.toString())

        // Three taps ask for help; the polled state colours the shield; a tap while active cancels.
        repeat(3) { click("menu_shield-inprogress") }
        // Three taps on the shield make the server record a pending help signal for drv-1.
        waitFor { stand { helpState("drv-1") } == "pending" }
        // Rewrites drv-1's signal as pending with a time two helpSignalStepMs in the past; the
        // shield then shows "Blízko".
        stand { helpSignals["drv-1"] = "pending" to System.currentTimeMillis() - 2 * helpSignalStepMs }
        waitFor { shownText("Blízko") }
        // A tap while help is active cancels it: the server returns to idle and "Blízko"
        // disappears.
        click("menu_shield-inprogress")
        waitFor { stand { helpState("drv-1") } == "idle" && !shownText("Blízko") }

        // The first tap only arms the arrival.
        click("menu_to-pickup-arrived")
        waitFor { shownText("(ještě jednou)") }
        // After one tap the server still has the order as accepted.
        assertEquals("ACCEPTED", status(id))
        click("menu_to-pickup-arrived")
        waitFor { status(id) == "ARRIVED_PICKUP" && shown("menu_waiting-start-ride") }
        assertEquals("ARRIVED_PICKUP", phaseKept(id))
    }

    @Test
    fun r2ChatSendsTextAndPresetsAndShowsThePassenger() {
        signIn()
        val id = acceptRide()
        click("menu_to-pickup-chat")
        waitFor { shown("pickup_chat_text") }
        compose.onNodeWithTag("pickup_chat_text").performTextInput("Stojím u vchodu")
        click("pickup_chat_send")
        waitFor { stand { order(id).chat.map { it.text } } == listOf("Stojím u vchodu") }
        // Preset 0 is sent without a send tap; the assertion below shows its text is "Jsem na
        // místě.".
        click("pickup_chat_preset_0")
        waitFor { stand { order(id).chat.size } == 2 }
        // The passenger's message goes straight into the server's chat; the app has to read it
        // from there to show it.
        stand { order(id).chat.add(ChatMessage(nextId("msg"), "customer", "cus-3", "Už jdu", null, now())) }
        // Passenger lines carry the passenger's name, the driver's own lines "Já".
        waitFor { shownText("Tomáš Beneš: Už jdu") && shownText("Já: Jsem na místě.") }
        compose.onNodeWithTag("pickup_chat_text").assertTextEquals("")
    }

    @Test
    fun r3FailedCancelKeepsThePhaseAndArrivalFallbackCancels() {
        signIn()
        val id = acceptRide()
        click("menu_to-pickup-cancel")
        // Before the arrival the server refuses a plain cancel: the error shows, the ride stays.
        click("ride_cancel_passenger_requested")
        // The server's refusal message is shown as is.
        waitFor { shown("ride_cancel_error") }
        compose.onNodeWithTag("ride_cancel_error").assertTextEquals("invalid order state")
        // Neither the kept phase nor the server's status moves after the refused cancel.
        assertEquals("ACCEPTED", phaseKept(id))
        assertEquals("ACCEPTED", status(id))
        // The no-show of this phase marks the arrival first, then cancels and clears the phase.
        click("ride_cancel_no_show")
        waitFor { status(id) == "CANCELLED_BY_DRIVER" && !shown("ride_cancel") }
        assertEquals("no_show", stand { order(id).cancelReason })
        assertNull(phaseKept(id))

        // At the pickup the passenger's request cancels and keeps its phase; its card goes with the order.
        val second = acceptRide()
        arrive(second)
        click("menu_waiting-cancel")
        click("ride_cancel_passenger_requested")
        waitFor { status(second) == "CANCELLED_BY_DRIVER" && !shown("menu_waiting-start-ride") }
        // Unlike the no-show and the block, this cancel leaves ARRIVED_PICKUP in preferences.
        assertEquals("ARRIVED_PICKUP", phaseKept(second))
        // The next ride opens on its own menu; the plain helpers cancel it at the pickup.
        val third = acceptRide()
        // The previous ride's cancel sheet is not shown over the new one.
        assertFalse(shown("ride_cancel"))
        arrive(third)
        click("menu_waiting-cancel")
        click("ride_cancel_block_12h")
        waitFor { status(third) == "CANCELLED_BY_DRIVER" && !shown("menu_waiting-start-ride") }
        // The block is stored under the pair of driver and passenger.
        assertTrue(stand { blocks.containsKey("drv-1" to "cus-3") })
        assertNull(phaseKept(third))
    }

    @Test
    fun r5r6PaymentTakenAtStartThenFinishWithRating() {
        signIn()
        val id = acceptRide()
        arrive(id)
        start(id, "ride_start_paid")
        assertEquals("IN_PROGRESS", phaseKept(id))
        finish(id, 4, null)
        val outcome = stand { order(id).outcome!! }
        // The cash_before mode stays in the outcome, with the rating 4 given.
        assertEquals(listOf("cash_before", 4), listOf(outcome.optString("paymentMode"), outcome.optInt("passengerRating")))
        waitFor { shown("menu_status") }
        assertNull(phaseKept(id))
        // The mini menu's shift summary adds the ride to today's cash.
        val price = stand { invoices.last().getInt("ridePriceCzk") }
        // With an invoice price of, say, 250, the summary must contain "💵 250\n".
        waitFor { compose.onAllNodesWithText("💵 $price\n", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun paymentOutcomesPendingQrAndCardWithoutQuestion() {
        signIn()
        val pending = acceptRide()
        arrive(pending)
        // A pending answer at the start and QR chosen at the finish end as qr_after.
        start(pending, "ride_start_pending")
        finish(pending, 5, "qr")
        assertEquals("qr_after", stand { order(pending).outcome!!.optString("paymentMode") })

        val card = acceptRide(payment = "card_gateway")
        arrive(card)
        start(card, null)
        finish(card, 5, null)
        assertEquals("card_gateway", stand { order(card).outcome!!.optString("paymentMode") })
    }

    @Test
    fun r6r7StopReachedRouteChangeProposedAndRouteRecalculated() {
        signIn()
        val id = acceptRide(stops = listOf(Place("Hlavní nádraží", LatLon(50.0831, 14.4353))))
        arrive(id)
        start(id, "ride_start_pending")
        click("menu_in-progress-finish")
        // With a stop ahead, the finish button's double tap marks the stop instead.
        waitFor { shownText("Jsem na zastávce\n(ještě jednou)") }
        click("menu_in-progress-finish")
        // The server counts one stop reached and the button now reads "Jsem v cíli".
        waitFor { stand { order(id).stopsReached } == 1 && shownText("Jsem v cíli") }

        click("menu_in-progress-route-change")
        waitFor { shown("route_change_dropoff") }
        compose.onNodeWithTag("route_change_dropoff").performTextReplacement("Anděl")
        click("route_change_dropoff_suggestion_0")
        click("route_change_submit")
        waitFor { stand { order(id).proposal } != null && !shown("route_change") }
        // The proposal's dropoff is the suggestion's full label, not the typed "Anděl".
        assertEquals("Anděl, Nádražní 1, Praha 5 - Smíchov", stand { order(id).proposal!!.dropoff.label })
        waitFor { shownText("Návrh změny trasy byl odeslán cestujícímu.") }

        // The passenger's approval changes the route: the app has it recalculated (a new route id).
        val approved = runBlocking {
            // The approval is posted straight to the API as the passenger; the answer carries the
            // route id that approval set.
            httpRequest("POST", "/api/t-orders", JSONObject().put("action", "passenger_route_change_decision").put("orderId", id).put("passengerId", "cus-3").put("decision", "accept"))
        }.getString("routeCacheId")
        // The wait passes only once the order holds a route id other than the one the approval
        // set.
        waitFor { stand { order(id).routeCacheId } != approved }
    }

    @Test
    fun r8NoAppRideFromQrMenuEndsWithTheInvoiceToShare() {
        signIn()
        click("menu_qr")
        click("driver_qr_noapp")
        waitFor { shownText("Jméno a příjmení cestujícího") }
        compose.onNodeWithText("Jméno a příjmení cestujícího").performTextInput("Jana Testová")
        // The second text field is the destination.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Anděl")
        compose.onNodeWithText("Spočítat trasu a cenu").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shownText("Vyrazit") }
        compose.onNodeWithText("Vyrazit").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shown("menu_waiting-start-ride") }
        // The no-app flow has created the only order on the server, which start and finish then
        // drive.
        val id = stand { orders.single().id }
        start(id, "ride_start_paid")
        finish(id, 5, null)
        // The link is the server's base URL, /invoice/ and the last invoice's id.
        val link = stub.server.baseUrl + "/invoice/" + stand { invoices.last().getString("id") }
        waitFor { shown("no_app_invoice") }
        compose.onNodeWithTag("no_app_invoice_link").assertTextEquals(link)
        click("no_app_invoice_share")
        // The started intent carries the send intent in EXTRA_INTENT, the form of a share chooser.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, link), listOf(shared.action, shared.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun r9KeptPhaseBringsTheRideBackAfterARestart() {
        signIn()
        val id = acceptRide()
        arrive(id)
        waitFor { shownText("Na místě od") }
        // Recreating the activity drops its in-memory state; the ride must come back on the
        // waiting menu.
        compose.activityRule.scenario.recreate()
        waitFor { shown("menu_waiting-start-ride") && shownText("Na místě od") }
        // "Návrat do jízdy" closes what lies over the ride.
        click("menu_waiting-chat")
        waitFor { shown("pickup_chat") }
        // The recover button closes the chat lying over the ride and leaves the kept phase as it
        // was.
        click("menu_recover_ride")
        waitFor { !shown("pickup_chat") }
        assertEquals("ARRIVED_PICKUP", phaseKept(id))
    }
}
