/*
 * Replaces one address row with the address found for the current location, then clears and closes
 * the suggestion state.
 */
package cz.valbetia.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun fillRowFromCurrentLocation(
    context: Context,
    onRowsChange: (List<CustomerAddressDraftRow>) -> Unit,
    rows: List<CustomerAddressDraftRow>,
    index: Int,
    activeSuggestionRowIndex: MutableState<Int?>,
    addressSuggestions: MutableState<List<AddressSuggestionApi>>,
    addressSuggestionsLoading: MutableState<Boolean>
) {
    // When the lookup returns null, nothing changes: rows and suggestion state stay as they were.
    fetchCurrentLocationAddress(context)?.let { (label, point) ->
        val list = rows.toMutableList()
        // The index must lie within rows, or the assignment throws.
        list[index] = CustomerAddressDraftRow(label, point)
        onRowsChange(list)
        activeSuggestionRowIndex.value = null
        addressSuggestions.value = emptyList()
        addressSuggestionsLoading.value = false
    }
}
