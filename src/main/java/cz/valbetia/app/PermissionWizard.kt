/*
 * Reads, opens and asks for the app's runtime grants. refreshPermissionState copies the current
 * grants into MutableState holders. openPermissionWizard sets the flags that show the wizard.
 * PermissionWizardScreen takes plain boolean snapshots of those holders and builds a button only
 * for each grant still missing. After a system dialog returns, or when Hotovo is pressed, the
 * screen calls onRefresh so the caller can rerun refreshPermissionState and recompose the list.
 * restrictedSettingsSeen is shared state: opening app settings sets it, and openPermissionWizard
 * clears it.
 */
package cz.valbetia.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * True only for PERMISSION_GRANTED, so a denied grant and one never asked for both read as false.
 */
private fun Context.granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Reads every grant the app asks for. Background location exists from Android 10, notification
 * permission from 13 and the full-screen intent check from 14; before that they count as granted
 * with their parent grant.
 */
internal fun refreshPermissionState(
    context: Context,
    fineLocationGranted: MutableState<Boolean>,
    backgroundLocationGranted: MutableState<Boolean>,
    notificationGranted: MutableState<Boolean>,
    overlayGranted: MutableState<Boolean>,
    fullScreenIntentGranted: MutableState<Boolean>,
) {
    fineLocationGranted.value = context.granted(Manifest.permission.ACCESS_FINE_LOCATION)
    // Below Android 10 this mirrors fineLocationGranted, so fine location must be read first, as
    // the line above does.
    backgroundLocationGranted.value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        context.granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
        fineLocationGranted.value
    }
    notificationGranted.value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.granted(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Below Android 13 there is no runtime notification permission, so the app-level
        // notification switch is read instead.
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    overlayGranted.value = Settings.canDrawOverlays(context)
    // Below Android 14 this is always true. On 14 and later, a null NotificationManager reads as
    // not granted, because null == true is false.
    fullScreenIntentGranted.value = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
}

/**
 * Opens the wizard. A wizard without driver extras has no driver status to resume afterwards.
 */
internal fun openPermissionWizard(
    permissionWizardNeedsDriverExtras: MutableState<Boolean>,
    permissionWizardRestrictedSettingsSeen: MutableState<Boolean>,
    pendingDriverStatusName: MutableState<String>,
    permissionWizardOpen: MutableState<Boolean>,
    needsDriverExtras: Boolean,
) {
    permissionWizardNeedsDriverExtras.value = needsDriverExtras
    // Reset on every opening, so the "back from settings" hint shows only after settings were
    // opened during this visit.
    permissionWizardRestrictedSettingsSeen.value = false
    if (!needsDriverExtras) pendingDriverStatusName.value = ""
    permissionWizardOpen.value = true
}

/**
 * Lists the grants still missing, each with a button that asks for it or opens its system screen.
 * Driver extras (background location, overlay, full-screen intent) are listed only when asked for.
 */
@Composable
internal fun PermissionWizardScreen(
    needsDriverExtras: Boolean,
    fineLocationGranted: Boolean,
    backgroundLocationGranted: Boolean,
    notificationGranted: Boolean,
    overlayGranted: Boolean,
    fullScreenIntentGranted: Boolean,
    restrictedSettingsSeen: MutableState<Boolean>,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The result map is ignored. onRefresh rereads every grant, whether the user allowed or
    // refused.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onRefresh()
    }
    // Besides opening the app's system details page, this sets restrictedSettingsSeen so the
    // return hint appears. NEW_TASK lets the start work from a context that is not an Activity.
    val openAppSettings = {
        restrictedSettingsSeen.value = true
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
    // List order is button order. With nothing missing, only the app-settings and Hotovo buttons
    // are shown.
    val missing = buildList<Pair<String, () -> Unit>> {
        if (!fineLocationGranted) {
            add("Poloha" to {
                // Fine and coarse location go in one request.
                launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            })
        }
        // Below Android 13 a missing notification grant gets no button, since there is no dialog
        // to ask for it.
        if (!notificationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add("Oznámení" to { launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) })
        }
        if (needsDriverExtras && !backgroundLocationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add("Poloha na pozadí" to { launcher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) })
        }
        if (needsDriverExtras && !overlayGranted) {
            add("Zobrazení přes jiné aplikace" to {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            })
        }
        // There is no request dialog for full-screen intents, so this button reuses
        // openAppSettings, which also turns on the return hint.
        if (needsDriverExtras && !fullScreenIntentGranted) add("Celoobrazovková oznámení" to openAppSettings)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).testTag("permission_wizard"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Oprávnění", style = MaterialTheme.typography.headlineSmall)
        // Each tag is built from the Czech label (grant_<label>), so renaming a label also renames
        // its test tag.
        missing.forEach { (label, request) ->
            FlatButton(label, request, Modifier.fillMaxWidth().testTag("grant_$label"))
        }
        if (restrictedSettingsSeen.value) {
            Text("Po návratu z nastavení klepněte na Hotovo.")
        }
        FlatButton("Nastavení aplikace", openAppSettings, Modifier.fillMaxWidth())
        // Refresh runs before close, so the caller holds current grants when the wizard goes away.
        FlatButton("Hotovo", { onRefresh(); onClose() }, Modifier.fillMaxWidth().testTag("permission_done"))
    }
}
