/*
 * Renders the customer's fullscreen overlay chosen by a CustomerOverlayType value, with one screen
 * per value and nothing for NONE. The host keeps no state of its own: the caller owns the current
 * overlay, language, theme and user data, and receives every action through the passed callbacks.
 * Each screen leaves through onClose, so the caller must reset the overlay value for the screen to
 * disappear. The header menu is a column of full-width buttons built by a shared helper.
 */
package cz.valbetia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stateless dispatcher that forwards only the arguments each screen uses; for example, the menu
 * gets the user name and navigation callbacks but not language or theme.
 */
@Composable
fun CustomerOverlayHost(
    overlay: CustomerOverlayType,
    language: AppLanguage,
    theme: AppThemeMode,
    userId: String,
    userName: String,
    logoutLabel: String,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (AppThemeMode) -> Unit,
    onOpenAppSettings: () -> Unit,
    onClose: () -> Unit,
    onOpenDirectRide: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenRides: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit
) {
    when (overlay) {
        CustomerOverlayType.NONE -> Unit
        CustomerOverlayType.MENU -> CustomerHeaderMenuOverlay(
            userName = userName,
            logoutLabel = logoutLabel,
            onOpenFavorites = onOpenFavorites,
            onOpenRides = onOpenRides,
            onOpenDirectRide = onOpenDirectRide,
            onOpenSettings = onOpenSettings,
            onLogout = onLogout,
            onClose = onClose
        )
        // Four branches (map picker, chat, direct ride, driver preferences) show a fullscreen menu
        // with a fixed title and a single action that calls onClose, labelled by the translation
        // t(language, "back").
        CustomerOverlayType.MAP_PICKER -> AppFullscreenMenu(
            "Map picker",
            listOf(FullscreenMenuAction(t(language, "back"), onClose))
        )
        CustomerOverlayType.CHAT -> AppFullscreenMenu(
            "Chat",
            listOf(FullscreenMenuAction(t(language, "back"), onClose))
        )
        CustomerOverlayType.DIRECT_RIDE -> AppFullscreenMenu(
            "Direct ride",
            listOf(FullscreenMenuAction(t(language, "back"), onClose))
        )
        // Favorites and rides panels get only the user id and onClose.
        CustomerOverlayType.FAVORITES -> CustomerFavoritesPanel(
            userId = userId,
            onClose = onClose
        )
        CustomerOverlayType.DRIVER_PREFS -> AppFullscreenMenu(
            "Preference řidiče",
            listOf(FullscreenMenuAction(t(language, "back"), onClose))
        )
        CustomerOverlayType.RIDES -> CustomerRidesPanel(
            userId = userId,
            onClose = onClose
        )
        // Language and theme changes are passed back to the caller, which must store them and
        // recompose for the panel to show the new values.
        CustomerOverlayType.SETTINGS -> CustomerSettingsPanel(
            language = language,
            theme = theme,
            userName = userName,
            onLanguageChange = onLanguageChange,
            onThemeChange = onThemeChange,
            onOpenAppSettings = onOpenAppSettings,
            onClose = onClose
        )
    }
}

/**
 * The menu itself only calls the given callbacks; which overlay opens next is up to the caller.
 */
@Composable
private fun CustomerHeaderMenuOverlay(
    userName: String,
    logoutLabel: String,
    onOpenFavorites: () -> Unit,
    onOpenRides: () -> Unit,
    onOpenDirectRide: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank or whitespace-only name falls back to a fixed label, so the heading is never
            // empty.
            Text(
                text = userName.ifBlank { "Uživatel" },
                modifier = Modifier.padding(bottom = 14.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall
            )
            CustomerMenuButton("Oblíbení řidiči", onOpenFavorites)
            CustomerMenuButton("Seznam jízd (faktury)", onOpenRides)
            CustomerMenuButton("Direct jízda", onOpenDirectRide)
            CustomerMenuButton("Nastavení", onOpenSettings)
            // Transparent spacer: 4 dp padding above and below plus 8 dp height gives a 16 dp gap
            // that separates logout from the navigation buttons.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .height(8.dp)
                    .background(Color.Transparent)
            )
            // Only the logout label comes from the caller, and only this button uses the
            // destructive style.
            CustomerMenuButton(logoutLabel, onLogout, destructive = true)
            CustomerMenuButton("Zavřít", onClose)
        }
    }
}

/**
 * Full-width, square-cornered menu row with a start-aligned label.
 */
@Composable
private fun CustomerMenuButton(
    label: String,
    onClick: () -> Unit,
    destructive: Boolean = false
) {
    // Modifier order matters: the padding comes before height and clickable, so the row takes 64
    // dp but only the inner 56 dp reacts to taps and the 8 dp gap below it does not.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .height(56.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(0.dp),
        color = if (destructive) MaterialTheme.colorScheme.surfaceContainer
        else MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 2.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = label,
                color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
