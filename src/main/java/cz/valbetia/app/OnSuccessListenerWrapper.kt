/*
 * Adapts a Kotlin function to a Play Services OnSuccessListener and passes each result to it
 * unchanged.
 */
package cz.valbetia.app

import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerWrapper<T>(private val function: (T) -> Unit) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        function(result)
    }
}
