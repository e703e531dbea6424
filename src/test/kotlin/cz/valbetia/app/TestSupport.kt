package cz.valbetia.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Fine and background location, which a driver's sign-in needs from Android 10 on. */
internal fun grantDriverPermissions() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )
}

internal fun ComposeTestRule.signIn(email: String, password: String) {
    onNodeWithTag("login_email").performTextReplacement(email)
    onNodeWithTag("login_password").performTextReplacement(password)
    // In landscape the button lies below the window, where a click does not reach it.
    onNodeWithTag("login_button").performSemanticsAction(SemanticsActions.OnClick)
}

/** Signs the seeded driver in, with the clock stepped by hand, and waits for the driver's screen. */
internal fun ComposeTestRule.signInDriver() {
    stepClockByHand()
    grantDriverPermissions()
    signIn("driver@valbetia.test", "driver123")
    waitForTag("menu_status")
}

/**
 * Frames then run only when a wait steps the clock, on the test thread. With the automatic advance, a request that
 * resumes on an IO thread can run a frame there; the driver's screen, with its polls, makes that likely.
 */
internal fun ComposeTestRule.stepClockByHand() {
    mainClock.autoAdvance = false
}

/** Waits for [condition]; when the clock is stepped by hand, each check first steps it a frame. */
internal fun ComposeTestRule.waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) = waitUntil(timeoutMillis) {
    if (!mainClock.autoAdvance) mainClock.advanceTimeByFrame()
    condition()
}

internal fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 20_000) =
    waitFor(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForTag(tag: String, timeoutMillis: Long = 30_000) =
    waitFor(timeoutMillis) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
