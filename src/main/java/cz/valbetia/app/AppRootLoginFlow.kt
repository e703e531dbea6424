/*
 * Logs a user in with email and password, then routes by the roles of the returned accounts,
 * reporting results through the Compose state holders passed in. The busy flag is raised first and
 * lowered last, and the error state is cleared up front. A driver together with a customer leads
 * to a role chooser. A driver alone needs background location on Android 10 and later plus a
 * claimed device session. Customer, fleet and admin each get their own screen, and anything else
 * ends in an error.
 */
package cz.valbetia.app

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState

internal suspend fun loginAndRoute(
    loginBusy: MutableState<Boolean>,
    loginServerError: MutableState<String?>,
    email: String,
    password: String,
    appLanguage: AppLanguage,
    pendingDriverUserId: MutableState<String>,
    pendingDriverUserName: MutableState<String>,
    pendingCustomerUserId: MutableState<String?>,
    pendingCustomerUserName: MutableState<String>,
    currentRoute: MutableState<String>,
    context: Context,
    fineLocationGranted: MutableState<Boolean>,
    backgroundLocationGranted: MutableState<Boolean>,
    notificationGranted: MutableState<Boolean>,
    overlayGranted: MutableState<Boolean>,
    fullScreenIntentGranted: MutableState<Boolean>,
    permissionWizardNeedsDriverExtras: MutableState<Boolean>,
    permissionWizardRestrictedSettingsSeen: MutableState<Boolean>,
    pendingDriverStatusName: MutableState<String>,
    permissionWizardOpen: MutableState<Boolean>,
    nativeDeviceId: MutableState<String>,
    activeUserRole: UserRole,
    driverSessionLockSnapshot: MutableState<DriverSessionLockApi?>,
    driverStatusName: MutableState<String>,
    sessionConflictMessage: MutableState<String?>,
    pendingDriverActivationStatusName: MutableState<String>,
    activeUserId: MutableState<String>,
    activeUserName: MutableState<String>,
    activeUserRoleName: MutableState<String>
) {
    // Clearing the error before the call means a message from an earlier attempt is not left
    // showing during this one.
    loginBusy.value = true
    loginServerError.value = null
    // runCatching turns an exception from loginToServer into a failure result, so execution still
    // reaches the busy reset at the end.
    val loginResult = runCatching {
        loginToServer(email = email, password = password)
    }
    // An exception with no message falls back to a generic text; on failure getOrNull is null, so
    // the routing block below is skipped.
    loginResult.exceptionOrNull()?.let { error ->
        loginServerError.value = error.message ?: "Login failed"
    }
    loginResult.getOrNull()?.let { accounts ->
        val driverAccount = accounts.firstOrNull { it.role == UserRole.DRIVER }
        val customerAccount = accounts.firstOrNull { it.role == UserRole.CUSTOMER }
        val fleetAccount = accounts.firstOrNull { it.role == UserRole.FLEET }
        val adminAccount = accounts.firstOrNull { it.role == UserRole.ADMIN }

        // Branch order sets the priority: for accounts [CUSTOMER, DRIVER, ADMIN] the chooser is
        // shown and the admin account is ignored. This branch fills only the pending fields; no
        // active user is set here.
        if (driverAccount != null && customerAccount != null) {
            pendingDriverUserId.value = driverAccount.id
            pendingDriverUserName.value = driverAccount.name
            pendingCustomerUserId.value = customerAccount.id
            pendingCustomerUserName.value = customerAccount.name
            currentRoute.value = appScreenToRoute(
                AppScreen.RoleChooser(setOf(UserRole.DRIVER, UserRole.CUSTOMER))
            )
        } else if (driverAccount != null) {
            // The permission holders are refreshed before the check below reads
            // backgroundLocationGranted.
            refreshPermissionState(
                context = context,
                fineLocationGranted = fineLocationGranted,
                backgroundLocationGranted = backgroundLocationGranted,
                notificationGranted = notificationGranted,
                overlayGranted = overlayGranted,
                fullScreenIntentGranted = fullScreenIntentGranted
            )
            // From Android 10 on, a driver session needs background location first.
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                backgroundLocationGranted.value
            ) {
                // The session is claimed for this driver on the device id in nativeDeviceId; a
                // thrown error becomes a failure handled below.
                val sessionLockResult = runCatching {
                    claimDriverSession(
                        driverId = driverAccount.id,
                        deviceId = nativeDeviceId.value
                    )
                }
                // A conflict flag in the result turns into SESSION_CONFLICT_MESSAGE, otherwise
                // null. The active driver and the DriverHome route are set only on success; on
                // failure the route stays unchanged and the message is shown.
                sessionLockResult.onSuccess { lockResult ->
                    syncDriverSessionLock(
                        activeUserRole = activeUserRole,
                        driverSessionLockSnapshot = driverSessionLockSnapshot,
                        nativeDeviceId = nativeDeviceId,
                        driverStatusName = driverStatusName,
                        sessionConflictMessage = sessionConflictMessage,
                        pendingDriverActivationStatusName = pendingDriverActivationStatusName,
                        lock = lockResult.session,
                        conflictMessage = if (lockResult.conflict) {
                            SESSION_CONFLICT_MESSAGE
                        } else {
                            null
                        }
                    )
                    activeUserId.value = driverAccount.id
                    activeUserName.value = driverAccount.name
                    activeUserRoleName.value = UserRole.DRIVER.name
                    currentRoute.value = appScreenToRoute(AppScreen.DriverHome)
                }.onFailure { throwable ->
                    loginServerError.value = throwable.message
                        ?: "Nepodařilo se aktivovat řidičskou session."
                }
            } else {
                // Without the permission no session is claimed; the wizard is opened with true as
                // its last argument.
                loginServerError.value = "Pro řidiče je potřeba dokončit oprávnění."
                openPermissionWizard(
                    permissionWizardNeedsDriverExtras,
                    permissionWizardRestrictedSettingsSeen,
                    pendingDriverStatusName,
                    permissionWizardOpen,
                    true
                )
            }
        } else if (customerAccount != null) {
            // A customer-only login becomes the active user directly, with no permission check or
            // session claim.
            activeUserId.value = customerAccount.id
            activeUserName.value = customerAccount.name
            activeUserRoleName.value = UserRole.CUSTOMER.name
            currentRoute.value = appScreenToRoute(AppScreen.CustomerHome)
        } else if (fleetAccount != null) {
            // Fleet and admin logins only get a web-only screen carrying the localized role label;
            // the active user fields are left unchanged.
            currentRoute.value = appScreenToRoute(
                AppScreen.WebOnlyRole(roleLabel(UserRole.FLEET, appLanguage))
            )
        } else if (adminAccount != null) {
            currentRoute.value = appScreenToRoute(
                AppScreen.WebOnlyRole(roleLabel(UserRole.ADMIN, appLanguage))
            )
        } else {
            // Reached when none of the four roles is present, including an empty account list.
            loginServerError.value = "Pro tento účet není dostupná mobilní role."
        }
    }
    // Reached on both success and failure, since errors from login and session claiming are caught
    // above.
    loginBusy.value = false
}
