/*
 * Tests DriverMenuOverlayHost on its own in a bare Compose host, without MainActivity, against the
 * HTTP stub server. A mutable `overlay` state decides which overlay is composed: `onOpen` swaps
 * it, `onClose` and the no-app-ride callback set it to null, and tests can also set it directly to
 * jump between pages. Every other callback appends its argument to `calls`, so tests can assert
 * what the host reported and in what order. Server-side results are read under the state's
 * monitor, through `friend`, `waitFor` or explicit `synchronized` blocks.
 */
package cz.valbetia.app

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

/** The driver's menu overlays through DriverMenuOverlayHost against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriverMenusTest {
    /**
     * Outer in the chain, so the stub server is running before any content is composed.
     */
    private val stub = StubServerRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Null composes nothing, which is how a closed overlay looks to the tests.
     */
    private val overlay = mutableStateOf<DriverOverlayType?>(null)
    /**
     * Records language, theme and navigation choices, created no-app rides and "logout", in the
     * order they arrive.
     */
    private val calls = mutableListOf<Any>()
    private val state get() = stub.server.state

    /**
     * The driver name and the fixed position near the pickup used elsewhere are passed as the
     * driver's context; the rides tab sets which tab the rides page opens on.
     */
    private fun show(start: DriverOverlayType, driverId: String = "drv-1", ridesTab: RideStatsTab = RideStatsTab.RIDES_LIST) {
        overlay.value = start
        compose.setContent {
            overlay.value?.let {
                DriverMenuOverlayHost(
                    it, AppLanguage.CS, AppThemeMode.AUTO, AppNavMode.GOOGLE, driverId, "Jan Novák", 50.0810, 14.4280,
                    onOpen = { next -> overlay.value = next }, onClose = { overlay.value = null },
                    onLanguageChange = { calls.add(it) }, onThemeChange = { calls.add(it) }, onNavChange = { calls.add(it) },
                    onNoAppRideCreated = { calls.add(it); overlay.value = null }, onLogout = { calls.add("logout") }, initialRidesTab = ridesTab,
                )
            }
        }
    }

    /**
     * Scrolls the node into view first, so later actions work on long pages.
     */
    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag).performScrollTo()
    // Waits for the node to be enabled and clicks through its semantics, so a page still loading cannot move it away.
    private fun click(tag: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Waits up to 10 seconds for the text, since most pages load from the server.
     */
    private fun text(text: String) = compose.waitForText(text, 10_000)
    /**
     * `first` throws if no request has that ID, which fails the test at once.
     */
    private fun friend(id: String) = synchronized(state) { state.friendRequests.first { it.id == id } }
    /**
     * The check runs with the state lock held, so conditions on server data are read consistently.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { synchronized(state) { check() } }

    @Test
    fun m1QrDirectRideAndInviteShowTheRefCode() {
        show(DriverOverlayType.QR_MENU)
        click("driver_qr_direct")
        // The direct ride shows the driver's ref code, an image and an expiry, and creates exactly
        // one direct-ride token for drv-1.
        text("100001")
        compose.onNodeWithTag("driver_qr_image").assertExists()
        compose.onNodeWithTag("driver_qr_expiry").assertExists()
        assertEquals(listOf("drv-1"), synchronized(state) { state.directRideTokens.values.map { it.driverId } })
        click("driver_menu_back")
        click("driver_qr_invite")
        // The invite shows the same ref code and image, but without an expiry.
        text("100001")
        compose.onNodeWithTag("driver_qr_image").assertExists()
        compose.onNodeWithTag("driver_qr_expiry").assertDoesNotExist()
    }

    @Test
    fun m2NoAppRideIsCreatedAndHandedOn() {
        show(DriverOverlayType.QR_MENU)
        click("driver_qr_noapp")
        compose.onNodeWithText("Jméno a příjmení cestujícího").performTextInput("Jana Testová")
        // Index 1 picks the second text field, which is the destination.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Anděl")
        compose.onNodeWithText("Spočítat trasu a cenu").performClick()
        text("Vyrazit")
        compose.onNodeWithText("Vyrazit").performClick()
        // Like DriverMainScreen, the created ride closes the overlay (and its maps with their tile threads).
        compose.waitUntil(10_000) { overlay.value == null }
        // The only recorded callback must be the created ride, and its price must match the order
        // the server stored.
        val created = calls.single() as NoAppRideCreateApi
        val order = synchronized(state) { state.order(created.orderId) }
        assertEquals(listOf("drv-1", "no_app", "Jana Testová"), listOf(order.assignedDriverId, order.passengerType, order.passengerName))
        assertEquals(order.priceCzk, created.priceCzk)
    }

    @Test
    fun m3SettingsEntriesOpenTheirPagesLogoutAndClose() {
        show(DriverOverlayType.SETTINGS_MENU)
        // Each settings entry uses the tag "driver_<key>" and opens a page whose title is the
        // Czech text for that same key.
        listOf("settings_user", "settings_friends", "settings_company", "settings_rides", "settings_language", "settings_app").forEach { key ->
            click("driver_$key")
            compose.onNodeWithText(t(AppLanguage.CS, key)).assertExists()
            click("driver_menu_back")
        }
        click("driver_settings_logout_root")
        // Logout only calls the callback; the overlay stays open, so the close button can still be
        // clicked.
        assertEquals(listOf<Any>("logout"), calls)
        click("driver_menu_close")
        assertNull(overlay.value)
    }

    @Test
    fun m4UserSettingsShowContactAndLanguages() {
        show(DriverOverlayType.SETTINGS_USER_MENU)
        // The contact block loads from the server, so it is awaited before the exact phone and
        // e-mail text is checked.
        compose.waitForTag("driver_user_contact", 10_000)
        compose.onNodeWithText("Telefon: +420 601 000 001\nE-mail: driver@valbetia.test").assertExists()
        compose.onNodeWithText("Čeština – rodily").assertExists()
        compose.onNodeWithText("English – pokrocily").assertExists()
    }

    @Test
    fun m5FriendsAcceptNoteSendAndFavouritePopup() {
        show(DriverOverlayType.SETTINGS_FRIENDS_MENU)
        // cus-3's favourite is a pending friend request: the popup acknowledges (accepts) it.
        text("Tomáš si vás přidal(a) mezi oblíbené řidiče.")
        click("driver_friends_popup_ok")
        waitFor { friend("fr-s3").status == "accepted" }
        // Accepting fr-s2 and saving the note on fr-s1 are each confirmed on the server, not just
        // on screen.
        click("driver_friend_accept_fr-s2")
        waitFor { friend("fr-s2").status == "accepted" }
        tag("driver_friend_note_fr-s1").performTextReplacement("VIP")
        click("driver_friend_note_save_fr-s1")
        waitFor { friend("fr-s1").notes["drv-1"] == "VIP" }
        // Sending code TX-1002 is expected to create a pending request from drv-1 to drv-2.
        tag("driver_friend_code").performTextInput("TX-1002")
        click("driver_friend_send")
        text("Žádost odeslána: Petr Dvořák")
        waitFor { state.friendRequests.any { it.requesterId == "drv-1" && it.receiverId == "drv-2" && it.status == "pending" } }
    }

    @Test
    fun friendsDeclineCancelRemoveAndRefusedCodes() {
        show(DriverOverlayType.SETTINGS_FRIENDS_MENU)
        compose.waitForTag("driver_friend_decline_fr-s3", 10_000)
        // Declining fr-s3 also removes the favourite popup tied to that request.
        click("driver_friend_decline_fr-s3")
        waitFor { friend("fr-s3").status == "rejected" }
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("driver_friends_popup_ok").fetchSemanticsNodes().isEmpty() }
        click("driver_friend_cancel_fr-s4")
        waitFor { friend("fr-s4").status == "cancelled" }
        click("driver_friend_remove_fr-s1")
        waitFor { friend("fr-s1").status == "removed" }
        // An unknown code and the driver's own code are both refused, and each shows its message.
        tag("driver_friend_code").performTextInput("TX-9999")
        click("driver_friend_send")
        text("Řidič nenalezen.")
        tag("driver_friend_code").performTextReplacement("TX-1001")
        click("driver_friend_send")
        text("this is your own code")
    }

    @Test
    fun m6CompanyShowsTheFleetProfile() {
        show(DriverOverlayType.SETTINGS_COMPANY_MENU)
        text("Valbetia Fleet s.r.o.")
        compose.onNodeWithText("Wilsonova 300/8, 120 00 Praha 2").assertExists()
    }

    @Test
    fun m7RidesDailyAndWeeklyEarningsAndApprovedReviews() {
        // The shift summary opens the daily earnings.
        show(DriverOverlayType.SETTINGS_RIDES_MENU, ridesTab = RideStatsTab.DAILY_EARNINGS)
        // This page opens on the daily earnings tab because of `initialRidesTab`, which is how the
        // shift summary enters it.
        text("2025-05-02: 520 Kč (1×, poplatek 52 Kč)")
        click("driver_rides_tab_RIDES_LIST")
        text("2025-05-03 · 190 Kč · qr_before")
        click("driver_rides_tab_WEEKLY_EARNINGS")
        text("2025-W18: 710 Kč (2×, poplatek 71 Kč)")
        click("driver_rides_tab_APPROVED_REVIEWS")
        text("Příjemná jízda, řidič pomohl s kufry.")
        // Only approved reviews are listed, so the other review text must be absent.
        compose.onNodeWithText("Trochu rychlá jízda.").assertDoesNotExist()
    }

    @Test
    fun m8LanguageAndAppSettingsReportTheChoice() {
        show(DriverOverlayType.LANGUAGE_MENU)
        click("driver_lang_EN")
        // The test sets the overlay state directly to change pages without going through the menu.
        overlay.value = DriverOverlayType.SETTINGS_APP_MENU
        compose.onNodeWithText("● Automaticky").assertExists()
        click("driver_app_theme_DARK")
        click("driver_app_lang_UK")
        click("driver_app_nav_WAZE")
        // Each choice is reported once, in tap order, with the matching enum value.
        assertEquals(listOf(AppLanguage.EN, AppThemeMode.DARK, AppLanguage.UK, AppNavMode.WAZE), calls)
    }

    @Test
    fun m9AchievementsShareAndTodaysShiftSums() {
        show(DriverOverlayType.ACHIEVEMENTS)
        text("Dokončené jízdy: 2")
        click("driver_achievement_share_rides")
        // Sharing starts a chooser, and the send intent carries the achievement text.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Dokončené jízdy: 2\nCelkem 710 Kč", send.getStringExtra(Intent.EXTRA_TEXT))

        // Shift summary: today's rides only, split card / cash / QR by the payment method.
        synchronized(state) {
            // The invoices are dated today, so all of them count. Card gives 200, the two cash
            // methods give 150 + 40 = 190, and QR gives 100, which must come back as Triple(200,
            // 190, 100).
            listOf("card_gateway" to 200, "cash_after" to 150, "qr_before" to 100, "cash_before" to 40).forEach { (method, czk) ->
                state.invoices.add(JSONObject().put("driverId", "drv-1").put("rideDate", LocalDate.now().toString()).put("ridePriceCzk", czk).put("paymentMethod", method))
            }
        }
        assertEquals(Triple(200, 190, 100), runBlocking { fetchShiftSummaryCzk("drv-1") })
    }

    @Test
    fun driverWithoutFleetOrRidesSeesRefusalAndEmptyPages() {
        // drv-3 has no fleet and no rides: the company page shows the server's refusal, and the
        // rides and achievements pages show their empty states.
        show(DriverOverlayType.SETTINGS_COMPANY_MENU, driverId = "drv-3")
        text("driver has no fleet")
        overlay.value = DriverOverlayType.SETTINGS_RIDES_MENU
        compose.waitForTag("driver_rides_empty", 10_000)
        overlay.value = DriverOverlayType.ACHIEVEMENTS
        compose.waitForTag("driver_achievements_empty", 10_000)
    }
}
