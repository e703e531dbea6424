/*
 * Edits the caller-owned list of address rows: each change builds a new list and passes it to
 * onAddressRowsChange, so nothing here stores the rows. Typing in a row starts an address search
 * and cancels the previous one, while a suggestion, the current location, a map tap or a nearby
 * card sets both the text and the position. Whenever the first row's position changes,
 * availability, nearby drivers and nearby cards are fetched for it. Only one row at a time shows
 * suggestions, and only one shows the map picker. The first row is the pickup, the last is the
 * destination, and those in between are stops.
 */
package cz.valbetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Pickup, stops and destination with suggestions, current location and map pick; drivers and
 * places near the pickup; then direct ride or continue to the order.
 */
@Composable
internal fun CustomerAddressPhase(
    language: AppLanguage,
    addressRows: List<CustomerAddressDraftRow>,
    onAddressRowsChange: (List<CustomerAddressDraftRow>) -> Unit,
    selectedNearbyCategory: String,
    onNearbyCategoryChange: (String) -> Unit,
    onDirectRideClick: () -> Unit,
    onContinueClick: () -> Unit,
    onMenuClick: () -> Unit,
    onProfileClick: () -> Unit,
) {
    // Needed by the current-location helper.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the row with this index shows the suggestion list, which is shared by every row; null
    // hides it everywhere.
    val activeSuggestionRowIndex = remember { mutableStateOf<Int?>(null) }
    val addressSuggestions = remember { mutableStateOf<List<AddressSuggestionApi>>(emptyList()) }
    val addressSuggestionsLoading = remember { mutableStateOf(false) }
    // Holds the latest search so the next keystroke can cancel it, keeping an older, slower result
    // from replacing a newer one.
    val suggestionJob = remember { mutableStateOf<Job?>(null) }
    // The row whose map picker is open, or null when none is open.
    val mapPickRowIndex = remember { mutableStateOf<Int?>(null) }
    val availability = remember { mutableStateOf<CustomerAvailabilitySnapshot?>(null) }
    val nearbyDrivers = remember { mutableStateOf<CustomerNearbyDriversSnapshot?>(null) }
    val nearbyCards = remember { mutableStateOf<List<CustomerNearbyCard>>(emptyList()) }
    // Callbacks created earlier, like the map overlay built once in its factory and the launched
    // coroutines, read the latest rows through this instead of the list captured when they were
    // made.
    val currentRows by rememberUpdatedState(addressRows)
    val pickup = addressRows.firstOrNull()?.position

    // Copies the latest list and replaces one entry; e.g. [A, B, C] with setRow(1, X) becomes [A,
    // X, C]. The index must exist in that list, or the assignment throws.
    fun setRow(index: Int, row: CustomerAddressDraftRow) {
        onAddressRowsChange(currentRows.toMutableList().also { it[index] = row })
    }

    // Reruns on each pickup change and does nothing without a position, leaving earlier results on
    // screen. The three fetches fail independently, and a failure hides only that section.
    LaunchedEffect(pickup) {
        val (lat, lon) = pickup ?: return@LaunchedEffect
        availability.value = runCatching { fetchCustomerAvailability(lat, lon) }.getOrNull()
        nearbyDrivers.value = runCatching { fetchCustomerNearbyDrivers(lat, lon) }.getOrNull()
        nearbyCards.value = runCatching { fetchCustomerNearbyCards(lat, lon) }.getOrDefault(emptyList())
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FlatButton("Menu", onMenuClick, Modifier.testTag("customer_menu_button"))
            FlatButton("Profil", onProfileClick, Modifier.testTag("customer_profile_button"))
        }
        // Index 0 is checked first, so a single-row list labels its only row "Odkud".
        addressRows.forEachIndexed { index, row ->
            val label = when (index) {
                0 -> "Odkud"
                addressRows.lastIndex -> "Kam"
                else -> "Zastávka $index"
            }
            OutlinedTextField(
                value = row.text,
                onValueChange = { text ->
                    // Typing drops the old position; a suggestion, the location or the map sets a new one.
                    setRow(index, CustomerAddressDraftRow(text))
                    activeSuggestionRowIndex.value = index
                    suggestionJob.value?.cancel()
                    suggestionJob.value = scope.launch {
                        // The loading flag covers only the search call; the pickup coordinates go
                        // with it, or nulls when the pickup has no position.
                        addressSuggestionsLoading.value = true
                        addressSuggestions.value = runCatching {
                            fetchAddressSuggestions(text, pickup?.first, pickup?.second)
                        }.getOrDefault(emptyList())
                        addressSuggestionsLoading.value = false
                    }
                },
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("customer_address_row_$index"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FlatButton(
                    "Moje poloha",
                    {
                        scope.launch {
                            // The helper receives the latest rows and this index, and it also gets
                            // the suggestion states.
                            fillRowFromCurrentLocation(
                                context, onAddressRowsChange, currentRows, index,
                                activeSuggestionRowIndex, addressSuggestions, addressSuggestionsLoading,
                            )
                        }
                    },
                    Modifier.testTag("customer_row_current_location_$index"),
                )
                // Pressing again on the same row closes the picker, and pressing on another row
                // moves it there.
                FlatButton(
                    "Vybrat na mapě",
                    { mapPickRowIndex.value = if (mapPickRowIndex.value == index) null else index },
                    Modifier.testTag("customer_row_map_pick_$index"),
                )
            }
            if (activeSuggestionRowIndex.value == index) {
                if (addressSuggestionsLoading.value) Text("Hledám…")
                addressSuggestions.value.forEachIndexed { suggestionIndex, suggestion ->
                    Text(
                        text = suggestion.label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("customer_suggestion_$suggestionIndex")
                            .clickable {
                                // Sets text and position together, then hides the list for every
                                // row.
                                setRow(index, CustomerAddressDraftRow(suggestion.label, suggestion.position))
                                activeSuggestionRowIndex.value = null
                                addressSuggestions.value = emptyList()
                            }
                            .padding(vertical = 6.dp),
                    )
                }
            }
            if (mapPickRowIndex.value == index) {
                // The factory runs only when the picker is inserted, so closing and reopening
                // builds a new MapView.
                AndroidView(
                    factory = { ctx ->
                        Configuration.getInstance().userAgentValue = ctx.packageName
                        MapView(ctx).apply {
                            setTileSource(apiTileSource())
                            setMultiTouchControls(true)
                            controller.setZoom(14.0)
                            // Centres on the row's own position, falls back to the pickup, and
                            // then to fixed coordinates.
                            val center = row.position ?: pickup ?: (50.0755 to 14.4378)
                            controller.setCenter(GeoPoint(center.first, center.second))
                            // The marker starts invisible and is handed to the tap overlay.
                            val marker = Marker(this).apply { alpha = 0f }
                            overlays.add(marker)
                            // Each tap result writes its text and point into this row through
                            // setRow.
                            overlays.add(InlinePickerTapOverlay(marker, { text, point -> setRow(index, CustomerAddressDraftRow(text, point)) }, scope, ctx))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(300.dp).testTag("customer_map_picker"),
                )
            }
        }
        // Inserts an empty stop just before the destination; e.g. [A, B] becomes [A, "", B]. The
        // list must not be empty, since last() throws on an empty list.
        FlatButton(
            "Přidat zastávku",
            { onAddressRowsChange(addressRows.dropLast(1) + CustomerAddressDraftRow("") + addressRows.last()) },
            Modifier.fillMaxWidth().testTag("customer_add_stop"),
        )
        availability.value?.let { snapshot ->
            Text(
                "Řidiči v okolí: ${snapshot.nearbyDriverCount} (volní ${snapshot.freeDriverCount}, obsazení ${snapshot.busyDriverCount})",
                modifier = Modifier.testTag("customer_availability"),
            )
            // Categories are sorted alphabetically before they are joined.
            if (snapshot.categories.isNotEmpty()) Text("Kategorie: ${snapshot.categories.sorted().joinToString(", ")}")
        }
        nearbyDrivers.value?.let { snapshot ->
            Text(
                "Na mapě: ${snapshot.nearbyDriverCount} řidičů (volní ${snapshot.freeDriverCount}, obsazení ${snapshot.busyDriverCount})",
                modifier = Modifier.testTag("customer_nearby_drivers"),
            )
        }
        // The filter row offers "Vše" followed by each distinct non-blank card category, in
        // first-seen order.
        if (nearbyCards.value.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                (listOf("Vše") + nearbyCards.value.map { it.category }.filter { it.isNotBlank() }.distinct()).forEach { category ->
                    Text(
                        text = category,
                        fontWeight = if (category == selectedNearbyCategory) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.testTag("customer_nearby_category_$category").clickable { onNearbyCategoryChange(category) },
                    )
                }
            }
            // "Vše" shows every card. A card's action sets the destination row, using the card
            // title when its address is blank.
            nearbyCards.value
                .filter { selectedNearbyCategory == "Vše" || it.category == selectedNearbyCategory }
                .forEach { card -> CustomerNearbyCardView(card) { setRow(addressRows.lastIndex, CustomerAddressDraftRow(card.address.ifBlank { card.title }, card.position)) } }
        }
        FlatButton("Direct jízda", onDirectRideClick, Modifier.fillMaxWidth().testTag("customer_direct_ride_button"))
        FlatButton("Pokračovat", onContinueClick, Modifier.fillMaxWidth().testTag("customer_continue_button"))
    }
}

/**
 * Renders one nearby card with colours and font sizes taken from the card data; font sizes are
 * applied as sp.
 */
@Composable
private fun CustomerNearbyCardView(card: CustomerNearbyCard, onCtaClick: () -> Unit) {
    // parseColor throws on an unparsable string, and runCatching then falls back to the theme
    // colours.
    val bg = runCatching { Color(android.graphics.Color.parseColor(card.bgColor)) }.getOrDefault(MaterialTheme.colorScheme.surfaceVariant)
    val fg = runCatching { Color(android.graphics.Color.parseColor(card.textColor)) }.getOrDefault(MaterialTheme.colorScheme.onSurfaceVariant)
    Column(modifier = Modifier.fillMaxWidth().background(bg).padding(10.dp).testTag("customer_nearby_card_${card.id}")) {
        if (card.showName) Text(card.title, color = fg, fontSize = card.titleFontSizePx.sp, fontWeight = FontWeight.Bold)
        if (card.showAddress) Text(card.address, color = fg, fontSize = card.subtitleFontSizePx.sp)
        if (card.moreInfo.isNotBlank()) Text(card.moreInfo, color = fg, fontSize = card.subtitleFontSizePx.sp)
        // The action is offered only for cards with a position, since choosing one sets the
        // destination's coordinates.
        if (card.position != null) {
            Text(
                text = card.ctaLabel,
                color = fg,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("customer_nearby_card_cta_${card.id}").clickable(onClick = onCtaClick),
            )
        }
    }
}
