package cz.valbetia.app

import android.location.Location
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Filters one fix from either location source into the driver's position and bearing: fixes older
 * than the newest one seen are dropped, a coarse fix (over 50 m) does not move an existing position,
 * the position is smoothed towards the fix, and the bearing is taken only while moving (1 m/s or more).
 */
internal fun applyLocation(
    latestLocationElapsedRealtimeNanos: Ref.LongRef,
    lastFilteredAtMs: Ref.LongRef,
    filteredLat: Ref.DoubleRef,
    filteredLon: Ref.DoubleRef,
    filteredBearingDeg: Ref.ObjectRef<Float?>,
    driverLat: MutableState<Double>,
    driverLon: MutableState<Double>,
    driverBearingDeg: MutableState<Float?>,
    location: Location?,
) {
    val loc = location ?: return
    if (loc.elapsedRealtimeNanos < latestLocationElapsedRealtimeNanos.element) return
    latestLocationElapsedRealtimeNanos.element = loc.elapsedRealtimeNanos
    val hasPosition = lastFilteredAtMs.element > 0L
    if (hasPosition && loc.hasAccuracy() && loc.accuracy > 50f) return
    val now = System.currentTimeMillis()
    // The longer since the last fix, the more the new fix counts; after 2 s it is taken as is.
    val weight = if (hasPosition) ((now - lastFilteredAtMs.element) / 2000.0).coerceIn(0.35, 1.0) else 1.0
    filteredLat.element += (loc.latitude - filteredLat.element) * weight
    filteredLon.element += (loc.longitude - filteredLon.element) * weight
    lastFilteredAtMs.element = now
    if (loc.hasBearing() && loc.hasSpeed() && loc.speed >= 1f) {
        filteredBearingDeg.element = loc.bearing
    }
    driverLat.value = filteredLat.element
    driverLon.value = filteredLon.element
    driverBearingDeg.value = filteredBearingDeg.element
}
