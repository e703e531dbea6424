/*
 * Root of the app's UI. It holds every signed-in and permission value as remembered state and
 * passes these holders to the login, role, lock and conflict helpers, which write into them. On
 * start, one effect restores a kept session once the server validates it; another writes the
 * session back whenever it changes, but only after the restore has finished. A third effect runs a
 * heartbeat loop for a signed-in driver. The rendered screen follows currentRoute, unless the
 * permission wizard is open; the session-conflict and version dialogs are drawn over it.
 */
package cz.valbetia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Text for the conflict dialog, passed by the heartbeat loop when the server's lock does not
 * belong to this device.
 */
internal const val SESSION_CONFLICT_MESSAGE =
    "snažíte se být aktivní na více zařízeních nejdnou, které tedy chcete používat?"

/** Notification actions that MainActivity receives; AppRoot hands them to AppRootNotificationCollector. */
internal val notificationLaunchActions = MutableSharedFlow<NotificationLaunchAction>(replay = 1)

/**
 * The root composable: owns the signed-in state that loginAndRoute and the session helpers take,
 * keeps it in SESSION_PREFS_NAME, and shows the screen of routeToAppScreen(currentRoute).
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Opened once per composition. clearSignedInSession opens the same file by SESSION_PREFS_NAME.
    val prefs = remember { context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()

    val appLanguage = remember {
        // The stored code is matched against each AppLanguage code; a missing or unknown code
        // falls back to CS.
        mutableStateOf(AppLanguage.entries.firstOrNull { it.code == prefs.getString(KEY_SESSION_APP_LANGUAGE, null) } ?: AppLanguage.CS)
    }
    val appTheme = remember {
        // Stored by enum name; an unknown or missing name falls back to AUTO.
        mutableStateOf(AppThemeMode.entries.firstOrNull { it.name == prefs.getString(KEY_SESSION_APP_THEME, null) } ?: AppThemeMode.AUTO)
    }
    val appNav = remember {
        // Stored by enum name; the default is GOOGLE.
        mutableStateOf(AppNavMode.entries.firstOrNull { it.name == prefs.getString(KEY_SESSION_APP_NAV, null) } ?: AppNavMode.GOOGLE)
    }
    val nativeDeviceId = remember {
        // Generated and written only on the first launch, then reused. clearSignedInSession does
        // not remove it, so the heartbeat and lock checks compare the same id across sign-ins.
        mutableStateOf(prefs.getString(KEY_SESSION_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_SESSION_DEVICE_ID, it).apply()
        })
    }

    // Every start begins at Login; the restore effect replaces this only after the server
    // validates the kept session.
    val currentRoute = remember { mutableStateOf(appScreenToRoute(AppScreen.Login)) }
    val activeUserId = remember { mutableStateOf("") }
    val activeUserName = remember { mutableStateOf("") }
    val activeUserRoleName = remember { mutableStateOf("") }
    // Read from prefs before validation runs, defaulting to the OFFLINE name.
    val driverStatusName = remember { mutableStateOf(prefs.getString(KEY_SESSION_DRIVER_STATUS, null) ?: DriverStatus.OFFLINE.name) }
    // The pending values hold who signed in between login and the role chooser, which promotes
    // them to the active values.
    val pendingDriverStatusName = remember { mutableStateOf("") }
    val pendingDriverActivationStatusName = remember { mutableStateOf("") }
    val pendingDriverUserId = remember { mutableStateOf("") }
    val pendingDriverUserName = remember { mutableStateOf("") }
    val pendingCustomerUserId = remember { mutableStateOf<String?>(null) }
    val pendingCustomerUserName = remember { mutableStateOf("") }
    // Kept here, so the fields survive the permission wizard.
    val loginEmail = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    val loginBusy = remember { mutableStateOf(false) }
    val loginServerError = remember { mutableStateOf<String?>(null) }
    val sessionConflictMessage = remember { mutableStateOf<String?>(null) }
    val driverSessionLockSnapshot = remember { mutableStateOf<DriverSessionLockApi?>(null) }
    val versionNotice = remember { mutableStateOf<AndroidVersionApi?>(null) }
    // rememberSaveable keeps the nonce across activity recreation; DriverMainScreen receives the
    // holder itself.
    val lastHandledNotificationNonce = rememberSaveable { mutableStateOf(0L) }
    // True only when a user id is kept. While it is true, the persistence effect writes nothing.
    val restoring = remember { mutableStateOf(prefs.getString(KEY_SESSION_USER_ID, null).orEmpty().isNotBlank()) }

    // The permission flags start false and are filled from the system by refreshPermissions.
    val fineLocationGranted = remember { mutableStateOf(false) }
    val backgroundLocationGranted = remember { mutableStateOf(false) }
    val notificationGranted = remember { mutableStateOf(false) }
    val overlayGranted = remember { mutableStateOf(false) }
    val fullScreenIntentGranted = remember { mutableStateOf(false) }
    val permissionWizardNeedsDriverExtras = remember { mutableStateOf(false) }
    val permissionWizardRestrictedSettingsSeen = remember { mutableStateOf(false) }
    val permissionWizardOpen = remember { mutableStateOf(false) }
    // The same lambda runs at start and from the wizard's onRefresh, so both update the same
    // flags.
    val refreshPermissions = {
        refreshPermissionState(
            context, fineLocationGranted, backgroundLocationGranted, notificationGranted, overlayGranted, fullScreenIntentGranted,
        )
    }

    // Null when the role name is blank or unknown, which stops the heartbeat effect keyed on it.
    val activeUserRole = UserRole.entries.firstOrNull { it.name == activeUserRoleName.value }

    // The kept session is shown again only when the server still validates it.
    LaunchedEffect(Unit) {
        refreshPermissions()
        val userId = prefs.getString(KEY_SESSION_USER_ID, null).orEmpty()
        val role = UserRole.entries.firstOrNull { it.name == prefs.getString(KEY_SESSION_USER_ROLE, null) }
        // Both a user id and a known role are required. A kept id with an unknown role is neither
        // validated nor cleared.
        if (userId.isNotBlank() && role != null) {
            // getOrDefault(false) turns any exception from validateAuthSession into an invalid
            // result, so a failed call also clears the kept session.
            if (runCatching { validateAuthSession(userId, role) }.getOrDefault(false)) {
                activeUserId.value = userId
                activeUserName.value = prefs.getString(KEY_SESSION_USER_NAME, null).orEmpty()
                activeUserRoleName.value = role.name
                // Falls back to the Login route when no route is stored.
                currentRoute.value = prefs.getString(KEY_SESSION_ROUTE, null) ?: appScreenToRoute(AppScreen.Login)
                if (role == UserRole.DRIVER) {
                    // A restored driver claims the session lock again for this device before the
                    // screen is usable.
                    claimAndSyncDriverSession(
                        activeUserId, nativeDeviceId, loginServerError, role, driverSessionLockSnapshot,
                        driverStatusName, sessionConflictMessage, pendingDriverActivationStatusName,
                    )
                }
            } else {
                // Only the prefs are cleared; the in-memory user values are still blank at this
                // point.
                clearSignedInSession(context)
            }
        }
        // Runs after both branches. Until then, the persistence effect skips writing, so kept
        // values are not overwritten by blanks while validation runs.
        restoring.value = false
    }
    // The version notice.
    LaunchedEffect(Unit) {
        // A failed or null fetch shows no notice.
        val latest = runCatching { fetchLatestAndroidVersion() }.getOrNull() ?: return@LaunchedEffect
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // The notice appears only when the installed code is strictly lower; for example,
        // installed 41 against a minimum of 42.
        if (installed < latest.minSupportedVersionCode) versionNotice.value = latest
    }
    // What is signed in is kept while it changes.
    LaunchedEffect(activeUserId.value, activeUserName.value, activeUserRoleName.value, currentRoute.value, driverStatusName.value) {
        // Skips writing until the restore effect finishes.
        if (restoring.value) return@LaunchedEffect
        // All five keys are written together, blanks included. After logout, the kept user id is
        // therefore blank, and the next start skips restoring.
        prefs.edit()
            .putString(KEY_SESSION_USER_ID, activeUserId.value)
            .putString(KEY_SESSION_USER_NAME, activeUserName.value)
            .putString(KEY_SESSION_USER_ROLE, activeUserRoleName.value)
            .putString(KEY_SESSION_ROUTE, currentRoute.value)
            .putString(KEY_SESSION_DRIVER_STATUS, driverStatusName.value)
            .apply()
    }
    // While a driver is signed in, the lock is kept; a lock that another device takes shows the
    // conflict again.
    LaunchedEffect(activeUserRole, activeUserId.value) {
        // A key change cancels the running loop and restarts this effect. Passengers and
        // signed-out states get no loop.
        if (activeUserRole != UserRole.DRIVER || activeUserId.value.isBlank()) return@LaunchedEffect
        while (true) {
            // Waits first, so the first heartbeat comes one interval after sign-in rather than
            // immediately.
            delay(HEARTBEAT_INTERVAL_MS)
            val touched = runCatching { touchDriverSession(activeUserId.value, nativeDeviceId.value) }.getOrNull()
            // A touch that fails or does not report ok falls back to reading the lock status.
            val result = if (touched?.ok == true) touched else runCatching { fetchDriverSessionStatus(activeUserId.value) }.getOrNull()
            // When neither call gives a session, this round is skipped and the loop waits again.
            val lock = result?.session ?: continue
            // The conflict text is passed when the server reports a conflict, a pending request
            // exists, or the active device is not this one; otherwise null is passed.
            syncDriverSessionLock(
                activeUserRole, driverSessionLockSnapshot, nativeDeviceId, driverStatusName, sessionConflictMessage,
                pendingDriverActivationStatusName, lock,
                if (result.conflict || lock.pending != null || lock.activeDeviceId != nativeDeviceId.value) SESSION_CONFLICT_MESSAGE else null,
            )
        }
    }

    // The passenger's logout; the driver's runs in DriverMainScreen, which releases the session lock.
    val logout: () -> Unit = {
        activeUserId.value = ""
        activeUserName.value = ""
        activeUserRoleName.value = ""
        currentRoute.value = appScreenToRoute(AppScreen.Login)
    }
    // Updates the state and writes it at once. clearSignedInSession does not remove this key, nor
    // the nav and theme keys.
    val setLanguage: (AppLanguage) -> Unit = {
        appLanguage.value = it
        prefs.edit().putString(KEY_SESSION_APP_LANGUAGE, it.code).apply()
    }
    val setNav: (AppNavMode) -> Unit = {
        appNav.value = it
        prefs.edit().putString(KEY_SESSION_APP_NAV, it.name).apply()
    }
    val setTheme: (AppThemeMode) -> Unit = {
        appTheme.value = it
        prefs.edit().putString(KEY_SESSION_APP_THEME, it.name).apply()
    }
    // Opens the system's details page for this app; NEW_TASK is needed because startActivity is
    // called from a Context.
    val openAppSettings = {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // AUTO follows the system's dark mode and is re-read on each recomposition.
    val dark = when (appTheme.value) {
        AppThemeMode.AUTO -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            val language = appLanguage.value
            // return@Surface skips the rest, so while the wizard is open neither the routed screen
            // nor either dialog is shown.
            if (permissionWizardOpen.value) {
                PermissionWizardScreen(
                    needsDriverExtras = permissionWizardNeedsDriverExtras.value,
                    fineLocationGranted = fineLocationGranted.value,
                    backgroundLocationGranted = backgroundLocationGranted.value,
                    notificationGranted = notificationGranted.value,
                    overlayGranted = overlayGranted.value,
                    fullScreenIntentGranted = fullScreenIntentGranted.value,
                    restrictedSettingsSeen = permissionWizardRestrictedSettingsSeen,
                    onRefresh = refreshPermissions,
                    onClose = { permissionWizardOpen.value = false },
                )
                return@Surface
            }
            // The current route string decides which screen is shown.
            when (val screen = routeToAppScreen(currentRoute.value)) {
                AppScreen.Login -> LoginScreen(language, setLanguage, loginEmail, loginPassword, loginBusy.value, loginServerError.value) { email, password ->
                    if (email.isBlank() || password.isBlank()) {
                        // Blank email or password sets an error message without any network call.
                        loginServerError.value = t(language, "empty_fields")
                        return@LoginScreen
                    }
                    // Runs in the composition's scope, so the login is cancelled if AppRoot leaves
                    // composition.
                    scope.launch {
                        // Receives the state holders themselves, not their values, so it can set
                        // the route, the pending users, the errors and the wizard flags.
                        loginAndRoute(
                            loginBusy, loginServerError, email, password, language, pendingDriverUserId, pendingDriverUserName,
                            pendingCustomerUserId, pendingCustomerUserName, currentRoute, context, fineLocationGranted,
                            backgroundLocationGranted, notificationGranted, overlayGranted, fullScreenIntentGranted,
                            permissionWizardNeedsDriverExtras, permissionWizardRestrictedSettingsSeen, pendingDriverStatusName,
                            permissionWizardOpen, nativeDeviceId, UserRole.DRIVER, driverSessionLockSnapshot, driverStatusName,
                            sessionConflictMessage, pendingDriverActivationStatusName, activeUserId, activeUserName, activeUserRoleName,
                        )
                    }
                }
                is AppScreen.RoleChooser -> RootMessageScreen(
                    title = t(language, "role_choose"),
                    subtitle = null,
                    actions = screen.roles.sortedBy { it.ordinal }.map<UserRole, Pair<String, () -> Unit>> { role ->
                        roleLabel(role, language) to {
                            // Choosing the driver role claims the session lock for the pending
                            // driver. Any other role is promoted to the customer role directly.
                            if (role == UserRole.DRIVER) {
                                scope.launch {
                                    claimDriverSessionForActivation(
                                        pendingDriverUserId, nativeDeviceId, loginServerError, currentRoute, UserRole.DRIVER,
                                        driverSessionLockSnapshot, driverStatusName, sessionConflictMessage,
                                        pendingDriverActivationStatusName, activeUserId, pendingDriverUserName, activeUserName,
                                        activeUserRoleName,
                                    )
                                }
                            } else {
                                // Any non-driver choice becomes CUSTOMER; a null pending id
                                // becomes an empty string through orEmpty.
                                activeUserId.value = pendingCustomerUserId.value.orEmpty()
                                activeUserName.value = pendingCustomerUserName.value
                                activeUserRoleName.value = UserRole.CUSTOMER.name
                                currentRoute.value = appScreenToRoute(AppScreen.CustomerHome)
                            }
                        }
                    } + (t(language, "back_to_login") to { currentRoute.value = appScreenToRoute(AppScreen.Login) }),
                )
                is AppScreen.WebOnlyRole -> RootMessageScreen(
                    title = "${t(language, "web_only_title_prefix")} ${screen.roleLabel} ${t(language, "web_only_title_suffix")}",
                    subtitle = t(language, "web_only_subtitle"),
                    actions = listOf(t(language, "back_to_login") to { currentRoute.value = appScreenToRoute(AppScreen.Login) }),
                )
                // Gets the state holders, so it can change the route and the signed-in user, for
                // example when the driver logs out.
                AppScreen.DriverHome -> DriverMainScreen(
                    language = language,
                    theme = appTheme.value,
                    appNav = appNav.value,
                    nativeDeviceId = nativeDeviceId,
                    currentRoute = currentRoute,
                    activeUserId = activeUserId,
                    activeUserName = activeUserName,
                    activeUserRoleName = activeUserRoleName,
                    driverStatusName = driverStatusName,
                    driverSessionLockSnapshot = driverSessionLockSnapshot,
                    sessionConflictMessage = sessionConflictMessage.value,
                    lastHandledNotificationNonce = lastHandledNotificationNonce,
                    onLanguageChange = setLanguage,
                    onThemeChange = setTheme,
                    onNavChange = setNav,
                )
                // Gets plain values, plus the passenger logout lambda that only resets the
                // in-memory state.
                AppScreen.CustomerHome -> CustomerMainScreen(
                    language = language,
                    theme = appTheme.value,
                    userId = activeUserId.value,
                    userName = activeUserName.value,
                    logoutLabel = t(language, "logout"),
                    onLanguageChange = setLanguage,
                    onThemeChange = setTheme,
                    onOpenAppSettings = openAppSettings,
                    onLogout = logout,
                )
            }
            // onDismissRequest does nothing, so the dialog stays until one of its two buttons
            // resolves the conflict through its helper. It is drawn over whichever screen is
            // current.
            sessionConflictMessage.value?.let { message ->
                AlertDialog(
                    onDismissRequest = {},
                    text = { Text(message) },
                    confirmButton = {
                        TextButton(onClick = {
                            scope.launch {
                                // Keeps the session on this device.
                                chooseThisDeviceForSessionConflict(
                                    activeUserId, nativeDeviceId, loginServerError, UserRole.DRIVER, driverSessionLockSnapshot,
                                    driverStatusName, sessionConflictMessage, pendingDriverActivationStatusName,
                                )
                            }
                        }, modifier = Modifier.testTag("conflict_this")) { Text("Toto zařízení") }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            scope.launch {
                                // Leaves the session to the other device.
                                chooseOtherDeviceForSessionConflict(
                                    activeUserId, nativeDeviceId, loginServerError, UserRole.DRIVER, driverSessionLockSnapshot,
                                    driverStatusName, sessionConflictMessage, pendingDriverActivationStatusName,
                                )
                            }
                        }, modifier = Modifier.testTag("conflict_other")) { Text("Druhé zařízení") }
                    },
                )
            }
            // Dismissible, unlike the conflict dialog. A null message is skipped, so the text may
            // be the download link alone.
            versionNotice.value?.let { latest ->
                AlertDialog(
                    onDismissRequest = { versionNotice.value = null },
                    title = { Text(latest.versionName) },
                    text = { Text(listOfNotNull(latest.message, latest.downloadUrl).joinToString("\n")) },
                    confirmButton = {
                        TextButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }) { Text(latest.downloadUrl) }
                    },
                )
            }
        }
    }
}

/** Drops the signed-in user kept under the KEY_SESSION_* keys; device id and app settings stay. */
internal fun clearSignedInSession(context: Context) {
    // The driver status, device id, language, theme and nav keys are not removed.
    context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE).edit()
        .remove(KEY_SESSION_USER_ID)
        .remove(KEY_SESSION_USER_NAME)
        .remove(KEY_SESSION_USER_ROLE)
        .remove(KEY_SESSION_ROUTE)
        .apply()
}

/**
 * Field edits are written straight into the holders passed in; onLogin receives their current
 * values.
 */
@Composable
private fun LoginScreen(
    language: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(t(language, "login_title"), style = MaterialTheme.typography.headlineMedium)
        Text(t(language, "login_subtitle"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each language gets one button. The current language's upper-cased code is wrapped in
            // brackets, and the others are shown plain.
            AppLanguage.entries.forEach { option ->
                TextButton(onClick = { onLanguageChange(option) }, modifier = Modifier.testTag("lang_${option.code}")) {
                    Text(if (option == language) "[${option.code.uppercase()}]" else option.code.uppercase())
                }
            }
        }
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text(t(language, "email")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth().testTag("login_email"),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text(t(language, "password")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("login_password"),
        )
        // Disabled while busy is true, so a second tap cannot start another login.
        FlatButton(t(language, "login_btn"), { onLogin(email.value, password.value) }, Modifier.fillMaxWidth().testTag("login_button"), enabled = !busy)
        // Shown only while there is an error.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("login_error")) }
        Text(t(language, "login_note"), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows a title, an optional subtitle and one full-width button per label and action pair, in list
 * order.
 */
@Composable
private fun RootMessageScreen(title: String, subtitle: String?, actions: List<Pair<String, () -> Unit>>) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        subtitle?.let { Text(it) }
        actions.forEach { (label, action) -> FlatButton(label, action, Modifier.fillMaxWidth()) }
    }
}
