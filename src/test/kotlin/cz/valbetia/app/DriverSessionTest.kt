package cz.valbetia.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A driver's sign-in through MainActivity against the API stand-in. These reach the driver's screen, whose
 * polls keep requests in flight, so the clock is stepped by hand before it (see stepClockByHand). The wizard's test
 * runs first, while no driver's screen has run in this JVM: it needs the automatic advance until its last step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriverSessionTest {
    private val stub = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)

    private fun waitForText(text: String, timeoutMillis: Long = 20_000) = compose.waitForText(text, timeoutMillis)

    @Test
    fun driverFromRoleChooserClaimsTheSessionLock() {
        compose.stepClockByHand()
        grantDriverPermissions()
        compose.signIn("both@valbetia.test", "both123")
        waitForText("Chcete se přihlásit jako:")
        compose.onNodeWithText("Řidič").performClick()
        compose.waitFor { prefs.getString(KEY_SESSION_ROUTE, null) == "driver" }
        assertEquals(deviceId(), synchronized(stub.server.state) { stub.server.state.sessionLocks["drv-2"]?.activeDeviceId })
    }

    /** The driver signs in while another device holds the lock, then takes [choice] in the conflict prompt. */
    private fun signInAndChooseInConflict(choice: String) {
        compose.stepClockByHand()
        grantDriverPermissions()
        synchronized(stub.server.state) { stub.server.state.lockClaim("drv-1", "other-device") }
        compose.signIn("driver@valbetia.test", "driver123")
        waitForText(SESSION_CONFLICT_MESSAGE)
        compose.onNodeWithTag(choice).performClick()
        compose.waitFor { compose.onAllNodesWithText(SESSION_CONFLICT_MESSAGE).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun secondDeviceConflictKeepsThisDeviceWhenChosen() {
        signInAndChooseInConflict("conflict_this")
        assertEquals(deviceId(), synchronized(stub.server.state) { stub.server.state.sessionLocks["drv-1"]?.activeDeviceId })
    }

    @Test
    fun secondDeviceConflictLeavesTheLockWhenTheOtherIsChosen() {
        signInAndChooseInConflict("conflict_other")
        assertEquals("other-device", synchronized(stub.server.state) { stub.server.state.sessionLocks["drv-1"]?.activeDeviceId })
    }

    @Test
    fun backgroundLocationDeniedGetsTheWizardThenTheDriverSignsInOnceGranted() {
        compose.signIn("driver@valbetia.test", "driver123")
        compose.waitForTag("permission_wizard")
        compose.onNodeWithText("Poloha na pozadí").assertExists()
        grantDriverPermissions()
        // With every grant listed, "Hotovo" lies below a small screen and is reached by scrolling.
        compose.onNodeWithTag("permission_done").performScrollTo().assertIsDisplayed().performClick()
        waitForText("Pro řidiče je potřeba dokončit oprávnění.")
        compose.stepClockByHand()
        compose.onNodeWithTag("login_button").performClick()
        compose.waitFor { prefs.getString(KEY_SESSION_ROUTE, null) == "driver" }
    }

    @Test
    fun lockTakenByAnotherDeviceWhileSignedInShowsTheConflictAgain() {
        compose.signInDriver()
        compose.waitFor { prefs.getString(KEY_SESSION_ROUTE, null) == "driver" }
        synchronized(stub.server.state) { stub.server.state.lockClaim("drv-1", "other-device") }
        compose.mainClock.advanceTimeBy(HEARTBEAT_INTERVAL_MS) // the keep-alive's next touch
        waitForText(SESSION_CONFLICT_MESSAGE)
    }

    private fun deviceId() = prefs.getString(KEY_SESSION_DEVICE_ID, null)
}
