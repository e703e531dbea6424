/*
 * Dispose result that releases nothing, for effects without cleanup.
 */
package cz.valbetia.app

import androidx.compose.runtime.DisposableEffectResult

object EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
