/*
 * Loads the passenger's past rides once per userId and shows each as a block with date, route,
 * price, payment, driver and invoice number, followed by an error line and a close button.
 */
package cz.valbetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The passenger's past rides with their invoices.
 */
@Composable
fun CustomerRidesPanel(
    userId: String,
    onClose: () -> Unit,
) {
    // Null means not loaded yet or the load failed. This is kept apart from an empty list, so the
    // empty-text appears only after a successful empty load.
    val rides = remember { mutableStateOf<List<CustomerRideItem>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(userId) {
        runCatching { fetchCustomerRides(userId) }
            .onSuccess { rides.value = it }
            .onFailure { error.value = it.message ?: "Nepodařilo se načíst jízdy." }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Seznam jízd (faktury)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // True only for a loaded empty list, because null compares as false here.
            if (rides.value?.isEmpty() == true) Text("Zatím žádné jízdy.")
            rides.value.orEmpty().forEach { ride ->
                Column(modifier = Modifier.testTag("customer_ride_${ride.orderId}")) {
                    Text("${ride.rideDate}: ${ride.pickupLabel} → ${ride.dropoffLabel}", fontWeight = FontWeight.SemiBold)
                    Text("${ride.priceCzk} Kč · ${ride.paymentLabel}")
                    // Name and plate are joined with a dot. The line is dropped when both are
                    // null, and with only one of them just that one shows, e.g. a plate alone
                    // prints just the plate.
                    listOfNotNull(ride.driverName, ride.vehiclePlate).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · ")) }
                    // The invoice line appears only for rides that carry an invoice number.
                    ride.invoiceNumber?.let { Text("Faktura $it") }
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            FlatButton("Zavřít", onClose, Modifier.fillMaxWidth().testTag("customer_panel_close"))
        }
    }
}
