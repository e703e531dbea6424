/*
 * Stops both location sources on dispose: the fused provider callback and, when a manager is
 * present, the platform listener.
 */
package cz.valbetia.app

import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

class LocationUpdatesDisposable(
    private val scope: DisposableEffectScope,
    private val fusedClient: FusedLocationProviderClient,
    private val callback: LocationCallback,
    private val manager: LocationManager?,
    private val managerListener: LocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // Each removal has its own runCatching, so a failure removing the fused callback still
        // lets the manager listener be removed.
        runCatching { fusedClient.removeLocationUpdates(callback) }
        runCatching { manager?.removeUpdates(managerListener) }
    }
}
