/*
 * Turns keep-screen-on off for the held view when the effect is disposed.
 */
package cz.valbetia.app

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
