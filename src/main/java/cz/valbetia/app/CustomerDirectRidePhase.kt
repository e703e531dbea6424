/*
 * Runs a Compose screen where a passenger scans a driver's QR code, checks the payload with
 * verifyDirectRideQr for this passenger, and shows the driver, reference code and expiry that come
 * back. The scan launcher's callback drives everything: it starts a coroutine that sets busy,
 * error and verification, and the layout below only reads those three states. A LaunchedEffect
 * opens the scanner once on its own, and a button can reopen it at any time.
 */
package cz.valbetia.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
internal fun CustomerDirectRidePhase(
    language: AppLanguage,
    passengerId: String,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val verification = remember { mutableStateOf<CustomerDirectRideVerification?>(null) }
    // rememberSaveable keeps this flag through activity recreation, such as a rotation while the
    // scanner is open, so the scanner is not opened a second time on return. The other states use
    // plain remember and reset on recreation.
    val autoStarted = rememberSaveable { mutableStateOf(false) }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val payload = result.contents?.trim().orEmpty()
        if (payload.isBlank()) {
            // Cancelling after a successful check keeps the earlier result on screen with no
            // error. The cancel message only appears while nothing has been verified yet.
            if (verification.value == null) {
                error.value = "Skenování bylo zrušeno."
            }
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            busy.value = true
            // This clears the error from an earlier attempt. The previous verification is not
            // cleared, so after a failed rescan the old driver details and the new error are shown
            // together.
            error.value = null
            runCatching {
                verifyDirectRideQr(payload, passengerId)
            }.onSuccess { verified ->
                verification.value = verified
                // Tracking sits in its own runCatching and its result is dropped. A tracking
                // failure therefore cannot turn a successful verification into an error message.
                runCatching {
                    trackCustomerAnalyticsEvent(
                        action = "customer_direct_ride_verified",
                        passengerId = passengerId,
                        serviceCategory = "direct_ride",
                        meta = JSONObject().put("driverId", verified.driverId)
                    )
                }
            }.onFailure { throwable ->
                error.value = throwable.message ?: "Nepodařilo se ověřit direct QR."
            }
            // This runs after either branch, because runCatching has already caught any exception,
            // so the spinner always stops.
            busy.value = false
        }
    }

    // Open the scanner automatically once per saved state when a passenger is known.
    LaunchedEffect(passengerId) {
        // A blank passengerId skips the automatic scan. A new passengerId re-runs this effect, but
        // the flag still limits it to a single launch.
        if (!autoStarted.value && passengerId.isNotBlank()) {
            autoStarted.value = true
            error.value = null
            scanLauncher.launch(
                ScanOptions().apply {
                    setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    setPrompt("Namiřte kameru na QR kód řidiče")
                    setBeepEnabled(false)
                    setOrientationLocked(true)
                    setCameraId(0)
                }
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Direct jízda",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "Tady načtete QR kód, který vygeneruje řidič. Po ověření uvidíte, že direct kód patří konkrétnímu řidiči.",
            color = Color(0xFFD1D5DB),
            style = MaterialTheme.typography.bodyMedium
        )
        // The spinner shows while a check is running. Any earlier result and error stay visible
        // beside it.
        if (busy.value) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator()
                Text("Ověřuji QR kód…", color = Color(0xFFD1D5DB))
            }
        }
        verification.value?.let { result ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("Řidič: ${result.driverName}", color = Color.White, fontWeight = FontWeight.Bold)
                Text("Ref. kód: ${result.refCode}", color = Color(0xFFD1D5DB))
                Text("Platnost potvrzení: ${result.expiresAtIso}", color = Color(0xFFD1D5DB))
                Text(
                    text = "QR je ověřený serverem. Další direct-ride objednávkový krok na to teď navážeme zvlášť.",
                    color = Color(0xFF93C5FD),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The takeIf check means a blank message from a thrown exception shows no text.
        error.value?.takeIf(String::isNotBlank)?.let {
            Text(
                text = it,
                color = Color(0xFFFCA5A5),
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The weighted spacer takes up the leftover height, which pushes both buttons to the
        // bottom of the column.
        Spacer(Modifier.weight(1f))
        FlatButton(
            "Skenovat QR kód znovu",
            {
                // This clears the error but keeps the last verification until a new scan succeeds.
                // The scanner options repeat those of the automatic launch.
                error.value = null
                scanLauncher.launch(
                    ScanOptions().apply {
                        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        setPrompt("Namiřte kameru na QR kód řidiče")
                        setBeepEnabled(false)
                        setOrientationLocked(true)
                        setCameraId(0)
                    }
                )
            },
            Modifier.fillMaxWidth()
        )
        FlatButton(
            t(language, "back"),
            onBack,
            Modifier.fillMaxWidth()
        )
    }
}
