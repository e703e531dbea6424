/*
 * Adds a favorite driver by referral code, then reloads the list, reporting through the caller's
 * Compose state holders. addBusy brackets the work, and error and addMessage are cleared first,
 * then set by the outcome.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun addFavoriteDriverByRefCode(
    passengerId: String,
    code: String,
    addBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    addMessage: MutableState<String?>,
    items: MutableState<List<CustomerFavoriteDriverItem>>,
    addRefCode: MutableState<String>
) {
    addBusy.value = true
    error.value = null
    addMessage.value = null
    val add = runCatching { addCustomerFavoriteDriverByRefCode(passengerId, code) }
    if (add.isSuccess) {
        // Keep the current list if reloading fails
        val reload = runCatching { fetchCustomerFavoriteDrivers(passengerId) }
        items.value =
            if (reload.isFailure) items.value else reload.getOrThrow()
        // The entered code is cleared only on success, so a failed attempt leaves it for editing.
        addRefCode.value = ""
        addMessage.value = "Žádost byla odeslána."
    }
    add.exceptionOrNull()?.let { e ->
        error.value = e.message ?: "Nepodařilo se přidat řidiče."
    }
    addBusy.value = false
}
