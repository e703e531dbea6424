/*
 * Lists the passenger's favourite drivers in a full-screen scrolling column, loads them once per
 * userId, and lets the passenger remove one through a confirm step or add one by typing a ref
 * code. All screen state sits in remembered states declared at the top. The add and remove helpers
 * receive those states and run in coroutines from the composition's scope, so whatever they write
 * recomposes the list, the message and the error line.
 */
package cz.valbetia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The passenger's favourite drivers: the list with removal, and adding a driver by ref code.
 */
@Composable
fun CustomerFavoritesPanel(
    userId: String,
    onClose: () -> Unit,
) {
    // Coroutines launched here are cancelled when the panel leaves the composition, including a
    // removal or add still in flight.
    val scope = rememberCoroutineScope()
    // Starts empty, so no rows show while loading, and none after a failed load either, where only
    // the error line appears.
    val items = remember { mutableStateOf<List<CustomerFavoriteDriverItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val addBusy = remember { mutableStateOf(false) }
    val addMessage = remember { mutableStateOf<String?>(null) }
    val addRefCode = remember { mutableStateOf("") }
    // The row staged for removal: tapping a row's remove text only sets it, and nothing is sent
    // until the confirm button.
    val pendingRemove = remember { mutableStateOf<CustomerFavoriteDriverItem?>(null) }

    // Keyed on userId, so the load reruns for a new user. On success the whole list is replaced,
    // and an exception without a message falls back to the fixed text.
    LaunchedEffect(userId) {
        runCatching { fetchCustomerFavoriteDrivers(userId) }
            .onSuccess { items.value = it }
            .onFailure { error.value = it.message ?: "Nepodařilo se načíst oblíbené řidiče." }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Oblíbení řidiči", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            items.value.forEach { item ->
                Text("${item.name} · ${item.vehicle} · ${item.statusLabel}")
                // The tag carries driverId, so tests can reach one row's remove action.
                Text(
                    text = "Odebrat",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("customer_favorite_remove_${item.driverId}").clickable { pendingRemove.value = item },
                )
            }
            // The prompt sits below the whole list. Confirming hands pendingRemove, items and
            // error to the helper, while the second button only unstages the row and makes no
            // call.
            pendingRemove.value?.let { item ->
                Text("Odebrat ${item.name} z oblíbených?")
                FlatButton(
                    "Ano, odebrat",
                    { scope.launch { removeFavoriteDriver(userId, item, items, pendingRemove, error) } },
                    Modifier.fillMaxWidth().testTag("customer_favorite_remove_confirm"),
                )
                FlatButton("Ne", { pendingRemove.value = null }, Modifier.fillMaxWidth())
            }
            // The text is kept exactly as typed, and the add button reads addRefCode.value at tap
            // time and passes it on untrimmed.
            OutlinedTextField(
                value = addRefCode.value,
                onValueChange = { addRefCode.value = it },
                label = { Text("Ref. kód řidiče") },
                modifier = Modifier.fillMaxWidth().testTag("customer_favorite_ref_code"),
            )
            // Disabled while addBusy is true, so no second add starts while the flag is set; the
            // helper also gets addMessage and addRefCode to write back.
            FlatButton(
                "Přidat řidiče",
                { scope.launch { addFavoriteDriverByRefCode(userId, addRefCode.value, addBusy, error, addMessage, items, addRefCode) } },
                Modifier.fillMaxWidth().testTag("customer_favorite_add"),
                enabled = !addBusy.value,
            )
            addMessage.value?.let { Text(it) }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            FlatButton("Zavřít", onClose, Modifier.fillMaxWidth().testTag("customer_panel_close"))
        }
    }
}
