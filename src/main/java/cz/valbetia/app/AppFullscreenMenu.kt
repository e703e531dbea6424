/*
 * A full-screen menu page with a background surface, a bold title and one full-width FlatButton
 * per action, listed in order and spaced 8 dp apart.
 */
package cz.valbetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A full-screen page with a title and one button per action.
 */
@Composable
fun AppFullscreenMenu(
    title: String,
    actions: List<FullscreenMenuAction>,
) {
    // Fills the screen with the theme's background colour, so it covers anything drawn beneath it.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // Each test tag comes from the action's position in the list. For example, the third
            // action is tagged fullscreen_menu_action_2, so reordering the actions changes their
            // tags.
            actions.forEachIndexed { index, action ->
                FlatButton(action.label, action.onClick, Modifier.fillMaxWidth().testTag("fullscreen_menu_action_$index"))
            }
        }
    }
}
