/*
 * Computes a ride route and price estimate from the current position to a destination, and writes
 * the results into Compose state holders. The destination comes first from a map pick, then from
 * an already resolved point, then from a lookup of the typed text; if none of these gives a point,
 * the run fails. The route preview has a 20 second limit and is replaced by a straight fallback if
 * it fails. The distance then sets the price, and the payment step opens only on success; a
 * failure fills the error state, and busy is cleared either way.
 */
package cz.valbetia.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun calculateRoute(
    currentLat: Double,
    currentLon: Double,
    destinationTextState: MutableState<String>,
    context: Context,
    mapSelectedPointState: MutableState<Pair<Double, Double>?>,
    mapSelectedLabelState: MutableState<String>,
    resolvedDestinationState: MutableState<Pair<Double, Double>?>,
    routePointsState: MutableState<List<Pair<Double, Double>>>,
    distanceKmState: MutableState<Double?>,
    estimatedPriceCzkState: MutableState<Double?>,
    choosingPaymentState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        val rawDestinationInput = destinationTextState.value.trim()
        debugLog(context, "input='$rawDestinationInput'")

        val selectedPoint = mapSelectedPointState.value
        val destinationFromMap = selectedPoint?.let { point ->
            val label = mapSelectedLabelState.value.ifBlank {
                if (rawDestinationInput.isBlank()) {
                    val lat = String.format(Locale.US, "%.5f", point.first)
                    val lon = String.format(Locale.US, "%.5f", point.second)
                    "Vybraný bod ($lat, $lon)"
                } else {
                    rawDestinationInput
                }
            }
            label to point
        }

        val destinationFromResolved = resolvedDestinationState.value?.let { point ->
            rawDestinationInput.ifBlank { "Vybraný bod" } to point
        }

        // The lookup runs on the IO dispatcher only when neither stored point exists; if it
        // returns null, the exception is thrown and its message reaches errorState.
        val destinationResolved = destinationFromMap
            ?: destinationFromResolved
            ?: withContext(Dispatchers.IO) { destinationLookup(context, rawDestinationInput, ::debugLog) }
            ?: throw IllegalStateException("Cílovou destinaci se nepodařilo najít.")

        val resolvedPoint = destinationResolved.second
        debugLog(context, "destination lat=${resolvedPoint.first} lon=${resolvedPoint.second}")

        val destinationLabel = destinationResolved.first.trim().ifBlank { rawDestinationInput }
        debugLog(context, "before state set destination")
        // Storing the point here lets a later call reuse it without running the lookup again.
        destinationTextState.value = destinationLabel
        resolvedDestinationState.value = resolvedPoint

        debugLog(context, "before route fetch (/api/mapy/route)")
        val originPoint = currentLat to currentLon
        // Any failure, including the timeout, falls back to a straight-line estimate: the
        // two-point distance in km times 1000, rounded to whole metres.
        val preview = runCatching {
            withTimeout(20_000) {
                routePreview(originPoint, resolvedPoint)
            }
        }.getOrElse { e ->
            debugLogError(context, "route fetch failed, fallback to polyline", e)
            RoutePreviewApi(
                routeId = null,
                points = buildFallbackPolyline(originPoint, resolvedPoint),
                distanceMeters = round(routeDistanceKm(listOf(originPoint, resolvedPoint)) * 1000.0).toInt(),
            )
        }
        debugLog(
            context,
            "route fetched points=${preview.points.size} routeId=${preview.routeId ?: "-"} distanceMeters=${preview.distanceMeters}",
        )

        // A preview with fewer than two points cannot form a path, so the fallback polyline from
        // origin to destination is drawn instead.
        val routePoints = if (preview.points.size >= 2) {
            preview.points
        } else {
            buildFallbackPolyline(originPoint, resolvedPoint)
        }
        routePointsState.value = routePoints

        // A zero or negative distance from the preview means the distance is recomputed from the
        // points actually drawn.
        val distKm = if (preview.distanceMeters > 0) {
            preview.distanceMeters / 1000.0
        } else {
            withContext(Dispatchers.Default) {
                routeDistanceKm(routePoints)
            }
        }
        debugLog(context, "compute distance done km=${String.format(Locale.US, "%.4f", distKm)}")
        distanceKmState.value = distKm
        // Price rounded to the nearest 5 CZK, at least 100 CZK
        val rawPrice = 1.2 * distKm * 25.0
        val roundedPrice = round(rawPrice / 5.0).toInt() * 5
        estimatedPriceCzkState.value = roundedPrice.coerceAtLeast(100).toDouble()

        debugLog(context, "before choosingPayment=true")
        choosingPaymentState.value = true
        debugLog(context, "after choosingPayment=true")

        debugLog(
            context,
            "final route points=${routePoints.size} " +
                "distKm=${String.format(Locale.US, "%.2f", distKm)} " +
                "price=${estimatedPriceCzkState.value}",
        )
    }.onFailure { error ->
        errorState.value = error.message ?: "Nepodařilo se vypočítat trasu."
        debugLogError(context, "exception", error)
    }
    // This runs after both success and failure, so the busy flag is always cleared.
    busyState.value = false
    debugLog(context, "calculate flow end busy=false")
}
