/*
 * Builds the driver's floating cards for an offer: a badge that ranks what is known of the
 * passenger, the offer card with price, payment, both addresses and distances, and the
 * decline-reasons card. Both cards go through DriverOverlayCard, a centred Surface at most 300 dp
 * wide whose column scrolls. The cards hold no order state and only display data and report
 * choices through callbacks.
 */
package cz.valbetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/** The passenger's badge on an offer: a friend's note first, then a warning, then what their rides show. */
internal fun passengerBadge(order: DriverIncomingOrder): PassengerBadge {
    // A missing completed count counts as zero.
    val completed = order.passengerCompleted ?: 0
    // The first matching branch wins. A friend note with a suspicious reason gives FRIENDS, and
    // one no-show with 20 completed rides gives UNRELIABLE. Exactly 10 completed gives GOOD_KNOWN
    // with the count as its note, 9 gives GOOD without a note, and 0 or null gives NEW.
    return when {
        order.passengerFriendNote != null -> PassengerBadge(PassengerBadgeKind.FRIENDS, "Přítel", order.passengerFriendNote)
        order.suspiciousReason != null -> PassengerBadge(PassengerBadgeKind.PROBLEMATIC, "Problémový", order.suspiciousReason)
        (order.passengerNoShow ?: 0) > 0 -> PassengerBadge(PassengerBadgeKind.UNRELIABLE, "Nespolehlivý", "No-show: ${order.passengerNoShow}")
        completed >= 10 -> PassengerBadge(PassengerBadgeKind.GOOD_KNOWN, "Známý", "$completed jízd")
        completed > 0 -> PassengerBadge(PassengerBadgeKind.GOOD, "Dobrý", null)
        else -> PassengerBadge(PassengerBadgeKind.NEW, "Nový", null)
    }
}

/**
 * Locale.US keeps the decimal point whatever the device locale, so 12.46 becomes "12.5 km".
 */
private fun formatKm(km: Double): String = "%.1f km".format(Locale.US, km)

/** A card over the driver's layout (scrolling where the screen is short); the rest of the screen stays usable around it. */
@Composable
internal fun DriverOverlayCard(tag: String, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp).padding(16.dp).testTag(tag),
            tonalElevation = 3.dp,
            shadowElevation = 6.dp,
        ) {
            // The scroll modifier comes before the padding, so the padding scrolls with the
            // content.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
        }
    }
}

/** INCOMING_ORDER: who, for how much and where; accept and decline are the bottom menu's items. */
@Composable
internal fun IncomingOrderOverlay(language: AppLanguage, order: DriverIncomingOrder, pickupKm: Double, tripKm: Double) {
    val badge = passengerBadge(order)
    DriverOverlayCard("incoming_order") {
        Text(t(language, "incoming_order"), style = MaterialTheme.typography.titleMedium)
        // Null parts are left out, so with only a name the line is just the name. The rating shows
        // one decimal after a star.
        Text(
            listOfNotNull(order.passengerName, order.passengerType, order.passengerRating?.let { "★ %.1f".format(Locale.US, it) }).joinToString(" · "),
            fontWeight = FontWeight.Bold,
        )
        // A badge without a note shows its title alone.
        Text(listOfNotNull(badge.title, badge.note).joinToString(": "), modifier = Modifier.testTag("incoming_badge"))
        // A null price shows a fixed text instead of an amount.
        Text("${order.priceCzk?.let { "$it Kč" } ?: "Cena nezadaná"} · ${incomingPaymentLabel(order.paymentPreference)}")
        Text("A: ${order.pickupLabel.orEmpty()}")
        Text("B: ${order.dropoffLabel.orEmpty()}")
        // Pickup distance comes first, then trip distance; the caller computes both.
        Text("${formatKm(pickupKm)} → ${formatKm(tripKm)}")
    }
}

/** DECLINE_REASONS: the route figures of the declined offer and one button per reason. */
@Composable
internal fun DeclineReasonsOverlay(
    language: AppLanguage,
    options: List<NativeDeclineReasonOption>,
    pickupKm: Double,
    totalTripKm: Double,
    auraKm: Double,
    onChoose: (NativeDeclineReasonOption) -> Unit,
    onBack: () -> Unit,
) {
    DriverOverlayCard("decline_reasons") {
        Text(t(language, "decline_reason_title"), style = MaterialTheme.typography.titleMedium)
        Text("${formatKm(pickupKm)} / ${formatKm(totalTripKm)} · ◉ ${formatKm(auraKm)}", modifier = Modifier.testTag("decline_figures"))
        // One button per option in list order, and an option marked disabled gets a disabled
        // button.
        options.forEach { option ->
            FlatButton(option.label, { onChoose(option) }, Modifier.fillMaxWidth(), enabled = !option.disabled)
        }
        FlatButton(t(language, "back"), onBack, Modifier.fillMaxWidth())
    }
}
