/*
 * Exercises the driver's home screen inside MainActivity after a driver signs in, with the HTTP
 * stub server as backend. Tests act through Robolectric shadows for location, notifications and
 * pending intents, and through Compose tags. They then check both the screen and what the server
 * recorded: heartbeats, session locks, queue categories and orders. All reads and writes of the
 * server state go through `stand`, which holds the state's monitor. Several tests depend on order:
 * the driver must be signed in, and usually on duty, before orders are placed or the position is
 * moved.
 */
package cz.valbetia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import cz.valbetia.stubs.ChatMessage
import cz.valbetia.stubs.LatLon
import cz.valbetia.stubs.Place
import cz.valbetia.stubs.StubState
import cz.valbetia.stubs.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The driver's home as MainActivity runs it after a driver signs in, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriverHomeTest {
    /**
     * The stub rule is outer in the chain, so the backend exists before MainActivity starts and
     * outlives it.
     */
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Robolectric's shadow of the notification manager lets tests read the notifications that were
     * posted and cancelled.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs the block with the server state's monitor held and returns its result, so a check never
     * sees the state halfway through an update.
     */
    private fun <T> stand(block: StubState.() -> T): T = synchronized(stub.server.state) { stub.server.state.block() }
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun shownText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = compose.waitFor(15_000, condition)
    /**
     * The filtered list of drv-1 heartbeats is copied while the lock is held, so callers can
     * inspect it after the lock is released.
     */
    private fun heartbeats() = stand { heartbeats.filter { it.driverId == "drv-1" }.toList() }
    /**
     * Clicks only after the tag is present, because many controls appear after a server round
     * trip.
     */
    private fun click(tag: String) {
        waitFor { shown(tag) }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun signIn() = compose.signInDriver()

    /**
     * The first tap on the status item is expected to switch the driver to FREE, which the server
     * sees as a FREE heartbeat.
     */
    private fun goOnDuty() {
        click("menu_status")
        waitFor { heartbeats().any { it.status == "FREE" } }
    }

    private fun moveTo(lat: Double, lon: Double, accuracy: Float = 5f) {
        // Both wall-clock time and elapsed-realtime are set to now, so the fix carries current
        // timestamps.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The shadow LocationManager hands the fix to the listeners registered for GPS.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        compose.waitForIdle() // the fix reaches the listener through the main looper
    }

    /** A passenger's order from Náměstí Míru, offered by the stand-in to the nearest free driver. */
    private fun placeOrder(passengerId: String): String = stand {
        // Creates an order for the passenger with a fixed pickup and drop-off and no extras, using
        // the passenger's seeded name.
        val order = createOrder(
            passengerId, customers.getValue(passengerId).name, "new", "cokoli", "cash_before",
            Place("Náměstí Míru 1", LatLon(50.0755, 14.4376)), Place("Florenc", LatLon(50.0902, 14.4395)), emptyList(), null,
        )
        // The dispatch call is what offers the order; creating it alone would not reach the
        // driver.
        dispatch(order)
        order.id
    }

    private fun mapState(): MapViewState {
        // Searches the view tree depth first and returns the first MapView found, or null if there
        // is none.
        fun find(view: View): MapView? = view as? MapView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The map view's tag holds its MapViewState; `!!` makes the test fail if no map is on
        // screen.
        return find(compose.activity.window.decorView)!!.tag as MapViewState
    }

    /** Delivers a notification action's intent to MainActivity, as a tap on it does. */
    private fun tapNotificationAction(orderId: String, index: Int) {
        // The notification is found by the ID derived from the order, and the shadow exposes the
        // intent saved inside the action's PendingIntent.
        val notification = notifications.getNotification(incomingOrderNotificationId(orderId))
        val intent = shadowOf(notification.actions[index].actionIntent).savedIntent
        compose.runOnUiThread {
            // `onNewIntent` is protected, so it is called by reflection, and on the UI thread
            // because it touches UI state.
            ReflectionHelpers.callInstanceMethod<Any>(compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        }
    }

    @Test
    fun statusCycleSendsHeartbeatsAndLogoutStopsThem() {
        signIn()
        // These four quick-menu items must be shown right after sign-in.
        assertTrue(listOf("menu_center", "menu_qr", "menu_menu", "menu_mode").all { shown(it) })
        goOnDuty()
        // The first FREE heartbeat carries the default pickup radius of 5000 m.
        assertEquals(5000, heartbeats().last().radiusMeters)
        // The running notification is posted while on duty and must be gone after OFF.
        assertTrue(notifications.getNotification(DRIVER_RUNNING_NOTIFICATION_ID) != null)
        // Each tap moves the status one step: FREE, then BUSY, then OFF.
        click("menu_status")
        waitFor { heartbeats().last().status == "BUSY" }
        click("menu_status")
        waitFor { heartbeats().last().status == "OFF" }
        assertNull(notifications.getNotification(DRIVER_RUNNING_NOTIFICATION_ID))

        // The quick menu's QR and settings items open the menus.
        click("menu_qr")
        click("driver_qr_direct")
        waitFor { shown("driver_qr_ref") }
        click("driver_menu_back")
        click("driver_menu_close")
        click("menu_menu")
        click("driver_settings_logout_root")
        waitFor { shown("login_button") }
        // Logout has to release drv-1's session lock on the server.
        assertNull(stand { sessionLocks["drv-1"] })
        val sent = heartbeats().size
        // The Compose clock is advanced by three heartbeat intervals; an unchanged count proves
        // the heartbeat loop stopped at logout.
        compose.mainClock.advanceTimeBy(3 * HEARTBEAT_INTERVAL_MS)
        assertEquals(sent, heartbeats().size)
    }

    @Test
    fun locationMovesTheDriverAndForegroundIsKept() {
        signIn()
        // The foreground flag is true while the activity is resumed, and false once the activity
        // is moved back to CREATED.
        assertTrue(prefs.getBoolean(KEY_SESSION_APP_FOREGROUND, false))
        moveTo(50.0831, 14.4353)
        waitFor { heartbeats().lastOrNull()?.lat == 50.0831 }
        assertEquals(14.4353, heartbeats().last().lon, 0.0)
        // The latitude is stored as the raw bits of a Double in a Long preference, so `fromBits`
        // gives back exactly 50.0831.
        assertEquals(50.0831, Double.fromBits(prefs.getLong(KEY_SESSION_DRIVER_LAT_BITS, 0L)), 0.0)
        // A coarse fix does not move a known position.
        moveTo(50.2, 14.6, accuracy = 500f)
        // A newer heartbeat is awaited, so the check below looks at a heartbeat sent after the
        // coarse fix.
        val sent = heartbeats().size
        waitFor { heartbeats().size > sent }
        assertEquals(50.0831, heartbeats().last().lat, 0.0)

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(prefs.getBoolean(KEY_SESSION_APP_FOREGROUND, true))
    }

    @Test
    fun centreModeCyclesAndRadiusButtonsChangeTheHeartbeat() {
        signIn()
        // The centre label cycles from driver to aura to navigation with each tap.
        assertTrue(shownText(t(AppLanguage.CS, "center_driver")))
        click("menu_center")
        waitFor { shownText(t(AppLanguage.CS, "center_aura")) }
        click("menu_center")
        waitFor { shownText(t(AppLanguage.CS, "center_nav")) }

        // The mode menu holds the map controls. The radius goes from the default 5 km to 6 km,
        // then down twice to 4 km, which the heartbeat reports as 4000 m and the preference stores
        // as 4.
        click("menu_mode")
        click("menu_map-plus")
        waitFor { heartbeats().lastOrNull()?.radiusMeters == 6000 }
        click("menu_map-minus")
        click("menu_map-minus")
        waitFor { heartbeats().last().radiusMeters == 4000 }
        assertEquals(4, prefs.getInt(KEY_SESSION_PICKUP_RADIUS_KM, 0))
        assertTrue(mapState().radiusCircle != null)
        // Hiding the radius removes the map circle and turns the item into a "show radius" entry
        // that still shows 4 km.
        click("menu_map-toggle")
        waitFor { shownText("${t(AppLanguage.CS, "map_show_radius")}\n4 km") && mapState().radiusCircle == null }
    }

    @Test
    fun queueZoneCategoriesAndDriversAround() {
        signIn()
        goOnDuty()
        moveTo(50.0831, 14.4353)
        // Once a position is known, the map shows the current area overlay and a marker for drv-3.
        waitFor { mapState().currentAreaOverlay != null && "drv-3" in mapState().visibleDriverMarkers }
        click("queue_bar")
        waitFor { shownText("Hlavní nádraží") && shownText("1 / 1") }

        click("queue_cokoli")
        // Tapping cokoli clears that category on the server. The toggle becoming enabled again
        // marks the end of the save, before the next tap.
        waitFor { stand { !drivers.getValue("drv-1").queueCategories.optBoolean("cokoli") } && compose.onAllNodes(hasTestTag("queue_cokoli") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // A refused save rolls the categories back and shows the server's error.
        stand { drivers.remove("drv-1") }
        click("queue_cokoli")
        waitFor { shown("queue_error") }
        compose.onNodeWithTag("queue_error").assertTextEquals("unknown driver")
        compose.onNodeWithTag("queue_cokoli").assertIsOff()
    }

    @Test
    fun offeredOrderIsDeclinedWithReasonThenAnotherAccepted() {
        signIn()
        goOnDuty()
        val declined = placeOrder("cus-1")
        waitFor { shown("incoming_order") }
        // The offer shows the passenger's name, type and rating, and the badge shows the friend
        // note.
        assertTrue(shownText("Eva Svobodová · new · ★ 4.9"))
        compose.onNodeWithTag("incoming_badge").assertTextEquals("Přítel: Stálá zákaznice, jezdí na letiště")
        // The price shown is read from the server's own order, so the check does not depend on how
        // the price is computed.
        assertTrue(shownText("${stand { order(declined).priceCzk }} Kč · Hotovost") && shownText("A: Náměstí Míru 1"))
        click("menu_incoming-decline")
        val reason = t(AppLanguage.CS, "decline_danger")
        waitFor { shownText(reason) }
        compose.onNodeWithText(reason).performClick()
        // The chosen reason is stored on the server as a pair of driver and reason, and the driver
        // is added to `declinedBy`.
        waitFor { stand { ("drv-1" to reason) in order(declined).declineReasons } }
        assertTrue(stand { "drv-1" in order(declined).declinedBy })
        waitFor { !shown("decline_reasons") && !shown("incoming_order") }

        // A second passenger's order is accepted from the incoming bar, which moves the screen to
        // the arrived-at-pickup step.
        val accepted = placeOrder("cus-3")
        waitFor { shown("incoming_order") }
        click("menu_incoming-accept")
        waitFor { stand { order(accepted).status } == "ACCEPTED" }
        waitFor { shown("menu_to-pickup-arrived") }
        // The order phase is saved to preferences under "phase_" plus the order ID.
        assertEquals("ACCEPTED", prefs.getString("phase_$accepted", null))
    }

    @Test
    @Config(qualifiers = "land")
    fun notificationDeclineAndAcceptReachTheOrder() {
        signIn()
        goOnDuty()
        val declined = placeOrder("cus-1")
        waitFor { notifications.getNotification(incomingOrderNotificationId(declined)) != null }
        // Action index 1 is expected to be decline and index 0 accept. Declining cancels the
        // notification and opens the decline reasons.
        tapNotificationAction(declined, 1)
        waitFor { shown("decline_figures") }
        assertNull(notifications.getNotification(incomingOrderNotificationId(declined)))
        // The reason is clicked through its semantics action rather than a touch.
        compose.onNodeWithText(t(AppLanguage.CS, "decline_req")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { stand { "drv-1" in order(declined).declinedBy } && !shown("decline_figures") }
        // A recreation replays the last action, which was handled already.
        val sent = heartbeats().size
        compose.activityRule.scenario.recreate()
        waitFor { shown("menu_status") && heartbeats().size > sent }
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(shown("decline_figures"))

        val accepted = placeOrder("cus-3")
        waitFor { notifications.getNotification(incomingOrderNotificationId(accepted)) != null }
        tapNotificationAction(accepted, 0)
        waitFor { stand { order(accepted).status } == "ACCEPTED" }
        waitFor { notifications.getNotification(incomingOrderNotificationId(accepted)) == null }
        waitFor { shown("menu_to-pickup-arrived") }

        // Once the ride's chat was read, a new passenger message posts on the chat channel.
        waitFor { stand { requestLog.count { it.startsWith("GET /api/t-orders/chat?orderId=$accepted") } } >= 2 }
        // The passenger's message is written straight into the server state, so it reaches the app
        // only through its own chat polling.
        stand { order(accepted).chat.add(ChatMessage(nextId("msg"), "customer", "cus-3", "Už jdu", null, now())) }
        // A lambda, so each call reads the current notifications on the chat channel.
        val chat = { notifications.allNotifications.filter { it.channelId == DRIVER_CHAT_CHANNEL_ID } }
        waitFor { chat().isNotEmpty() }
        assertEquals("Už jdu", chat().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun choosingTheOtherDeviceSignsOutHere() {
        signIn()
        // Another device claims drv-1's session lock, which should bring up the conflict choice on
        // this device.
        stand { lockClaim("drv-1", "tablet") }
        waitFor { shown("conflict_other") }
        click("conflict_other")
        waitFor { shown("login_button") }
        // After this device signs out, the lock still belongs to the tablet.
        assertEquals("tablet", stand { sessionLocks.getValue("drv-1").activeDeviceId })
    }
}
