/*
 * Unregisters the held listener from the location manager when the effect is disposed; runCatching
 * swallows any exception the removal throws.
 */
package cz.valbetia.app

import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class LocationListenerDisposable(
    private val scope: DisposableEffectScope,
    private val manager: LocationManager,
    private val listener: LocationListener
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { manager.removeUpdates(listener) }
    }
}
