/*
 * Composes the customer's main screen as a small state machine. A phase (address entry, direct
 * ride, active ride or profile) chooses which body is drawn, and an overlay host is drawn over it
 * for the menu, favorites, rides and settings. Both values are held as enum names in state and
 * mapped back to enums on each recomposition. When a user id is present, an active order is
 * fetched and, if it is not completed, the screen opens on the active ride. Once every address row
 * is filled in, one analytics event is sent for each distinct set of addresses.
 */
package cz.valbetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

@Composable
internal fun CustomerMainScreen(
    language: AppLanguage,
    theme: AppThemeMode,
    userId: String,
    userName: String,
    logoutLabel: String,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (AppThemeMode) -> Unit,
    onOpenAppSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // Phase and overlay use remember keyed on userId, so they reset when the user changes and are
    // not kept across activity recreation, unlike the saveable values below.
    var phaseName by remember(userId) { mutableStateOf("ADDRESS") }
    var overlayName by remember(userId) { mutableStateOf("NONE") }
    // The screen starts with two empty address rows. This state is not keyed on userId, so the
    // rows survive a change of user.
    var addressRows by remember { mutableStateOf(listOf(CustomerAddressDraftRow(""), CustomerAddressDraftRow(""))) }
    // Holds the last address signature that was tracked. It is saveable, so recreating the
    // activity does not send the completion event again for the same addresses.
    var trackedAddressCompletionSignature by rememberSaveable(userId) { mutableStateOf("") }
    var nearbyCategory by rememberSaveable(userId) { mutableStateOf("Vše") }
    // Holds the order restored on entry. It stays null when there is none, when the fetch fails,
    // or when the order is completed.
    var restoredActiveOrder by remember { mutableStateOf<CustomerActiveOrderApi?>(null) }

    // Phase and overlay are kept by enum name; unknown names fall back to the defaults.
    val phase = CustomerMainPhase.entries.firstOrNull { it.name == phaseName } ?: CustomerMainPhase.ADDRESS
    val overlay = CustomerOverlayType.entries.firstOrNull { it.name == overlayName } ?: CustomerOverlayType.NONE
    val scope = rememberCoroutineScope()

    // Back only closes an open overlay. With no overlay, back presses are left to other handlers.
    BackHandler(enabled = overlay != CustomerOverlayType.NONE) {
        overlayName = "NONE"
    }

    // Runs again each time userId changes. Any failure in the fetch is swallowed and treated as no
    // order. The status check ignores case and surrounding spaces, so " completed " also counts as
    // finished.
    LaunchedEffect(userId) {
        if (userId.isBlank()) {
            return@LaunchedEffect
        }
        val restored = runCatching { fetchCustomerActiveOrder(userId) }.getOrNull()
        restoredActiveOrder = restored?.takeIf { it.status.trim().uppercase(Locale.ROOT) != "COMPLETED" }
        if (restoredActiveOrder != null) {
            phaseName = "ACTIVE_RIDE"
        } else if (phase == CustomerMainPhase.ACTIVE_RIDE) {
            phaseName = "ADDRESS"
        }
    }

    // Runs again whenever a new addressRows list is set. It continues only if every trimmed row is
    // non-empty.
    LaunchedEffect(userId, addressRows) {
        if (userId.isBlank()) {
            return@LaunchedEffect
        }

        val normalized = addressRows.map { it.text.trim() }
        if (normalized.any { it.isBlank() }) {
            return@LaunchedEffect
        }

        // For example, rows "Main St " and "Station" give the signature "Main St | Station".
        val signature = normalized.joinToString(" | ")
        // With zero rows the signature is empty, so the blank check keeps an empty list from being
        // tracked. The signature is stored before the call, so a failed event is not retried for
        // the same addresses.
        if (signature.isNotBlank() && signature != trackedAddressCompletionSignature) {
            trackedAddressCompletionSignature = signature
            runCatching {
                trackCustomerAnalyticsEvent(
                    action = "customer_addresses_completed",
                    passengerId = userId,
                    meta = JSONObject().put("rowCount", addressRows.size)
                )
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (phase) {
            CustomerMainPhase.ADDRESS -> {
                CustomerAddressPhase(
                    language = language,
                    addressRows = addressRows,
                    onAddressRowsChange = { addressRows = it },
                    selectedNearbyCategory = nearbyCategory,
                    onNearbyCategoryChange = { nearbyCategory = it },
                    onDirectRideClick = { phaseName = "DIRECT_RIDE" },
                    onContinueClick = {
                        scope.launch {
                            // The event is launched on the screen's scope, and the phase switches
                            // right away without waiting for it.
                            trackCustomerAnalyticsEvent(
                                action = "customer_continue_clicked",
                                passengerId = userId,
                                meta = JSONObject().put("rowCount", addressRows.size)
                            )
                        }
                        phaseName = "ACTIVE_RIDE"
                    },
                    onMenuClick = { overlayName = "MENU" },
                    onProfileClick = { phaseName = "PROFILE" }
                )
            }

            CustomerMainPhase.DIRECT_RIDE -> {
                CustomerDirectRidePhase(
                    language = language,
                    passengerId = userId,
                    onBack = { phaseName = "ADDRESS" }
                )
            }

            CustomerMainPhase.ACTIVE_RIDE -> {
                // The active ride receives the current address rows together with the restored
                // order, which may be null.
                CustomerActiveRidePhase(
                    language = language,
                    userId = userId,
                    addressRows = addressRows,
                    activeOrder = restoredActiveOrder,
                    onReset = {
                        // The restored order is done with, so the next ride starts without it.
                        restoredActiveOrder = null
                        phaseName = "ADDRESS"
                    }
                )
            }

            CustomerMainPhase.PROFILE -> {
                CustomerProfilePhase(
                    language = language,
                    logoutLabel = logoutLabel,
                    onBack = { phaseName = "ADDRESS" },
                    onLogout = onLogout
                )
            }
        }

        // Placed after the phase content inside the Box, so the overlay draws on top of it.
        // Callbacks that leave the overlay clear it first.
        CustomerOverlayHost(
            overlay = overlay,
            language = language,
            theme = theme,
            userId = userId,
            userName = userName,
            logoutLabel = logoutLabel,
            onLanguageChange = onLanguageChange,
            onThemeChange = onThemeChange,
            onOpenAppSettings = onOpenAppSettings,
            onClose = { overlayName = "NONE" },
            onOpenDirectRide = {
                overlayName = "NONE"
                phaseName = "DIRECT_RIDE"
            },
            onOpenFavorites = { overlayName = "FAVORITES" },
            onOpenRides = { overlayName = "RIDES" },
            onOpenSettings = { overlayName = "SETTINGS" },
            onLogout = {
                overlayName = "NONE"
                onLogout()
            }
        )
    }
}

@Composable
private fun CustomerProfilePhase(
    language: AppLanguage,
    logoutLabel: String,
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    // Shows the generic role home screen with the localized customer title, a fixed message and
    // the logout action.
    RoleHomeScreen(
        t(language, "customer_home_title"),
        "Profil a další customer obrazovky oddělíme do samostatných bloků.",
        logoutLabel,
        onLogout
    )
}
