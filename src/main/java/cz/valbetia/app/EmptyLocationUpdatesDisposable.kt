/*
 * Dispose result whose dispose does nothing, so no location updates are released.
 */
package cz.valbetia.app

import androidx.compose.runtime.DisposableEffectResult

object EmptyLocationUpdatesDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
