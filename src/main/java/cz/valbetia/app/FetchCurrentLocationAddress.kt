package cz.valbetia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The newest last known position of any enabled provider, with its address label; null without a
 * location permission or a position. Without a label the coordinates are shown.
 */
suspend fun fetchCurrentLocationAddress(context: Context): Pair<String, Pair<Double, Double>>? {
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    if (!granted) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val location = try {
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (_: SecurityException) {
        null
    } ?: return null
    val lat = location.latitude
    val lon = location.longitude
    val label = runCatching { fetchPreferredAddressLabel(context, lat, lon) }.getOrNull()
        ?: "%.5f, %.5f".format(Locale.US, lat, lon)
    return label to (lat to lon)
}

/**
 * The API's reverse geocoding label, else the device geocoder's first address line.
 */
suspend fun fetchPreferredAddressLabel(context: Context, lat: Double, lng: Double): String? {
    runCatching { fetchReverseGeocodeLabel(lat, lng) }.getOrNull()?.let { return it }
    return withContext(Dispatchers.IO) {
        runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
        }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
    }
}
