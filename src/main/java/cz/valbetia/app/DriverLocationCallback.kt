/*
 * Forwards each location that the fused location provider delivers to applyLocation. Every call
 * gets the same filter-state refs and Compose states. Because the Ref holders are shared mutable
 * cells, state written while handling one location is seen when the next is handled, both within a
 * batch and across callbacks.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlin.jvm.internal.Ref

internal class DriverLocationCallback(
    private val latestLocationElapsedRealtimeNanos: Ref.LongRef,
    private val lastFilteredAtMs: Ref.LongRef,
    private val filteredLat: Ref.DoubleRef,
    private val filteredLon: Ref.DoubleRef,
    private val filteredBearingDeg: Ref.ObjectRef<Float?>,
    private val driverLat: MutableState<Double>,
    private val driverLon: MutableState<Double>,
    private val driverBearingDeg: MutableState<Float?>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // When the batch is empty, the result's last location is forwarded instead, so this branch
        // still makes exactly one applyLocation call.
        if (result.locations.isEmpty()) {
            applyLocation(
                latestLocationElapsedRealtimeNanos,
                lastFilteredAtMs,
                filteredLat,
                filteredLon,
                filteredBearingDeg,
                driverLat,
                driverLon,
                driverBearingDeg,
                result.lastLocation
            )
            return
        }
        // Locations are applied in the order the batch lists them, so the shared filter state
        // advances one fix at a time.
        for (location in result.locations) {
            applyLocation(
                latestLocationElapsedRealtimeNanos,
                lastFilteredAtMs,
                filteredLat,
                filteredLon,
                filteredBearingDeg,
                driverLat,
                driverLon,
                driverBearingDeg,
                location
            )
        }
    }
}
