package cz.valbetia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

// Keeps the ride form state, looks up address suggestions when the destination
// text changes, and hosts the ride content.
@Composable
fun NoAppRideOverlay(
    driverId: String,
    currentLat: Double,
    currentLon: Double,
    onCreated: (NoAppRideCreateApi) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current

    val passengerName = rememberSaveable { mutableStateOf("") }

    val destinationText = rememberSaveable { mutableStateOf("") }

    // Plain remember: the resolved point, map selection, route and estimates reset when the
    // activity is recreated, while passenger name and destination text are restored.
    val resolvedDestination = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    val mapSelectedPoint = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    val mapSelectedLabel = remember { mutableStateOf("") }

    val routePoints = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }

    val estimatedPrice = remember { mutableStateOf<Double?>(null) }

    val busy = remember { mutableStateOf(false) }

    val error = remember { mutableStateOf<String?>(null) }

    val showPaymentPicker = remember { mutableStateOf(false) }

    val estimatedKm = remember { mutableStateOf<Double?>(null) }

    val suggestions = remember { mutableStateOf<List<AddressSuggestionApi>>(emptyList()) }

    val suggestionsLoading = remember { mutableStateOf(false) }

    // Coroutines launched from this scope are cancelled when the overlay leaves composition.
    val scope = rememberCoroutineScope()

    // Debounced lookup; skipped once a destination is resolved or the query is too short.
    LaunchedEffect(destinationText.value, currentLat, currentLon) {
        val q = destinationText.value.trim()
        // With a destination already resolved, typing no longer triggers lookups; a query such as
        // "Pr" (2 characters) also clears the list.
        if (resolvedDestination.value != null || q.length < 3) {
            suggestions.value = emptyList()
            suggestionsLoading.value = false
            return@LaunchedEffect
        }
        delay(300)
        // If the text changed during the 300 ms wait, this query is stale and is dropped. A text
        // change also restarts this effect, which cancels the pending delay.
        if (destinationText.value.trim() != q) return@LaunchedEffect
        suggestionsLoading.value = true
        // Any lookup failure is treated as no suggestions, so the list is cleared rather than
        // showing an error.
        suggestions.value = runCatching { fetchAddressSuggestions(q, currentLat, currentLon) }.getOrDefault(emptyList())
        suggestionsLoading.value = false
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            noAppRideContent(
                passengerName, destinationText, currentLat, currentLon, ctx, driverId, scope, onCreated, onBack,
                showPaymentPicker, busy, suggestionsLoading, suggestions, resolvedDestination,
                mapSelectedPoint, mapSelectedLabel, routePoints, estimatedPrice, estimatedKm, error
            )
        }
    }
}
