/*
 * Fills a menu cell that shows the map centre mode's icon and label and the current zoom. A tap
 * anywhere in the cell calls onClick.
 */
package cz.valbetia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import java.util.Locale

/** Menu cell of the map's centre mode: its icon, its name and the zoom; a tap moves to the next mode. */
@Composable
internal fun MapCenteringControl(
    language: AppLanguage,
    centerMode: MapCenterMode,
    mapZoom: Double,
    onClick: () -> Unit,
) {
    // The whole cell is the tap target.
    Column(
        modifier = Modifier.fillMaxSize().clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = mapCenterModeIcon(centerMode), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            text = mapCenterModeLabel(centerMode, language),
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
        // Locale.US keeps a dot as the decimal separator with one decimal place, so zoom 15.0
        // shows "z 15.0".
        Text(text = "z ${"%.1f".format(Locale.US, mapZoom)}", style = MaterialTheme.typography.labelSmall)
    }
}
