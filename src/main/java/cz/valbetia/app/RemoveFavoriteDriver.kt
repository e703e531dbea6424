/*
 * Removes a favorite driver on the server and, on success, updates the local list instead of
 * fetching it again.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState

internal suspend fun removeFavoriteDriver(
    passengerId: String,
    item: CustomerFavoriteDriverItem,
    items: MutableState<List<CustomerFavoriteDriverItem>>,
    pendingRemove: MutableState<CustomerFavoriteDriverItem?>,
    error: MutableState<String?>
) {
    val result = runCatching { removeCustomerFavoriteDriver(passengerId, item.driverId) }
    if (result.isSuccess) {
        // Filters out every entry with that driverId, so duplicates go too. On failure, the list
        // and pendingRemove are left unchanged.
        items.value =
            items.value.filterNot { it.driverId == item.driverId }
        pendingRemove.value = null
    }
    result.exceptionOrNull()?.let { e ->
        error.value = e.message ?: "Nepodařilo se odebrat oblíbeného řidiče."
    }
}
