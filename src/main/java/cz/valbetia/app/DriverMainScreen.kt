package cz.valbetia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The driver's screen: owns the driver's state and feeds DriverMainLayout with the menu builders'
 * items and the overlays of DriverOverlayType.
 */
@Composable
internal fun DriverMainScreen(
    language: AppLanguage,
    theme: AppThemeMode,
    appNav: AppNavMode,
    nativeDeviceId: MutableState<String>,
    currentRoute: MutableState<String>,
    activeUserId: MutableState<String>,
    activeUserName: MutableState<String>,
    activeUserRoleName: MutableState<String>,
    driverStatusName: MutableState<String>,
    driverSessionLockSnapshot: MutableState<DriverSessionLockApi?>,
    sessionConflictMessage: String?,
    lastHandledNotificationNonce: MutableState<Long>,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (AppThemeMode) -> Unit,
    onNavChange: (AppNavMode) -> Unit,
) {
}
