package cz.valbetia.app

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.File

@Composable
fun NoAppRideOverlay(
    cfg: AppConfig?,
    deviceId: String,
    savedPickup: Pair<Double, Double>?,
    onSaveGlobalPickup: (Double, Double, String) -> Unit,
    onClearGlobalPickup: () -> Unit,
    onExit: () -> Unit
) {
    // Plain remember keeps these values across recomposition only; they reset when the overlay
    // leaves composition or the activity is recreated.
    val passengerFullNameState = remember { mutableStateOf("") }
    var passengerFullName by passengerFullNameState
    val destinationTextState = remember { mutableStateOf("") }
    var destinationText by destinationTextState
    val resolvedDestinationState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var resolvedDestination by resolvedDestinationState
    val mapSelectedPointState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var mapSelectedPoint by mapSelectedPointState
    val mapSelectedLabelState = remember { mutableStateOf("") }
    var mapSelectedLabel by mapSelectedLabelState
    val routePointsState = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var routePoints by routePointsState
    val estimatedPriceCzkState = remember { mutableStateOf<Int?>(null) }
    var estimatedPriceCzk by estimatedPriceCzkState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val choosingPaymentState = remember { mutableStateOf(false) }
    var choosingPayment by choosingPaymentState
    val distanceKmState = remember { mutableStateOf<Double?>(null) }
    var distanceKm by distanceKmState
    val suggestionsState = remember { mutableStateOf<List<AddressSuggestionApi>>(emptyList()) }
    var suggestions by suggestionsState
    val suggestionsLoadingState = remember { mutableStateOf(false) }
    var suggestionsLoading by suggestionsLoadingState
    val context = LocalContext.current

    // Debug trace: goes to logcat and is appended to a file in the app's files dir;
    // file write failures are ignored.
    fun d(msg: String) {
        // The thread name tells apart entries written from different threads into the same file.
        val line = "${System.currentTimeMillis()} | ${Thread.currentThread().name} | $msg"
        Log.d("ValbetiaNoAppDebug", line)
        runCatching {
            File(context.filesDir, "noapp-route-debug.log").appendText(line + "\n")
        }
    }

    fun dErr(stage: String, t: Throwable) {
        d("$stage: ${t.javaClass.simpleName}: ${t.message}")
        // The stack trace spans several lines, so in the file only its first line carries the
        // timestamp and thread prefix.
        d(t.stackTraceToString())
    }

    // Clears all route-derived values together, so price, distance and the payment step never
    // remain from an earlier route. Typed text, the resolved destination and the map selection are
    // kept.
    fun resetPreview() {
        routePoints = emptyList()
        estimatedPriceCzk = null
        distanceKm = null
        choosingPayment = false
    }
}
