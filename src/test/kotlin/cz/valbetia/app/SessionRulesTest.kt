/*
 * Checks in plain JUnit how route strings map to screens and back, and how syncDriverSessionLock
 * moves the driver's status when the lock names another device or this one.
 */
package cz.valbetia.app

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under sign-in: route strings and the session-lock sync. */
class SessionRulesTest {
    @Test
    fun routesRoundTripAndUnknownOnesFallBackToLogin() {
        val chooser = AppScreen.RoleChooser(setOf(UserRole.DRIVER, UserRole.CUSTOMER))
        assertEquals(chooser, routeToAppScreen(appScreenToRoute(chooser)))
        // An unknown role such as FOO is dropped from the set.
        assertEquals(AppScreen.RoleChooser(setOf(UserRole.DRIVER)), routeToAppScreen("roleChooser:DRIVER,FOO"))
        assertEquals(AppScreen.WebOnlyRole("Neznámá"), routeToAppScreen("webOnly:"))
        // A string that matches no route gives the login screen.
        assertEquals(AppScreen.Login, routeToAppScreen("nowhere"))
    }

    @Test
    fun lockHeldElsewhereParksTheDriverAndTheReturnedLockRestoresTheStatus() {
        val snapshot = mutableStateOf<DriverSessionLockApi?>(null)
        val device = mutableStateOf("this")
        val status = mutableStateOf(DriverStatus.AVAILABLE.name)
        val message = mutableStateOf<String?>(null)
        val parked = mutableStateOf("")
        fun lock(active: String) = DriverSessionLockApi(active, "", emptyList(), null)

        // A lock held by another device sets the status offline, parks the previous status and
        // shows the message.
        syncDriverSessionLock(UserRole.DRIVER, snapshot, device, status, message, parked, lock("other"), "conflict")
        assertEquals(DriverStatus.OFFLINE.name, status.value)
        assertEquals(DriverStatus.AVAILABLE.name, parked.value)
        assertEquals("conflict", message.value)

        // Once the lock names this device again, the parked status returns and the parked value
        // and message clear.
        syncDriverSessionLock(UserRole.DRIVER, snapshot, device, status, message, parked, lock("this"), null)
        assertEquals(DriverStatus.AVAILABLE.name, status.value)
        assertEquals("", parked.value)
        assertEquals(null, message.value)

        // For a customer the lock leaves the status alone.
        syncDriverSessionLock(UserRole.CUSTOMER, snapshot, device, status, message, parked, lock("other"), null)
        assertEquals(DriverStatus.AVAILABLE.name, status.value)
    }
}
