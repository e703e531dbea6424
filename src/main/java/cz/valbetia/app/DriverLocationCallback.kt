package cz.valbetia.app

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlin.jvm.internal.Ref

/**
 * Forwards every fix to applyLocation with the same shared Ref holders and Compose states, so the
 * filter state carries over from one callback to the next.
 */
internal class DriverLocationCallback(
    private val latestLocationElapsedRealtimeNanos: Ref.LongRef,
    private val lastFilteredAtMs: Ref.LongRef,
    private val filteredLat: Ref.DoubleRef,
    private val filteredLon: Ref.DoubleRef,
    private val filteredBearingDeg: Ref.ObjectRef<Float?>,
    private val driverLatDelegate: androidx.compose.runtime.MutableState<Double>,
    private val driverLonDelegate: androidx.compose.runtime.MutableState<Double>,
    private val driverBearingDegDelegate: androidx.compose.runtime.MutableState<Float?>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // An empty batch still pushes result.lastLocation through the filter instead of being
        // dropped.
        if (result.locations.isEmpty()) {
            applyLocation(
                latestLocationElapsedRealtimeNanos,
                lastFilteredAtMs,
                filteredLat,
                filteredLon,
                filteredBearingDeg,
                driverLatDelegate,
                driverLonDelegate,
                driverBearingDegDelegate,
                result.lastLocation
            )
            return
        }
        // Batched fixes are applied one by one, in the order the result lists them, so the filter
        // sees every sample.
        for (location in result.locations) {
            applyLocation(
                latestLocationElapsedRealtimeNanos,
                lastFilteredAtMs,
                filteredLat,
                filteredLon,
                filteredBearingDeg,
                driverLatDelegate,
                driverLonDelegate,
                driverBearingDegDelegate,
                location
            )
        }
    }
}
