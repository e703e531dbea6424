/*
 * Shows a column with a bold title, a subtitle and a full-width logout button. It keeps no state
 * of its own and passes only the button press to onLogout.
 */
package cz.valbetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A signed-in role's home page: title, subtitle and the logout button.
 */
@Composable
fun RoleHomeScreen(
    title: String,
    subtitle: String,
    logoutLabel: String,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium)
        // Tests click the role_home_logout tag to log out from this page, so keep the tag if the
        // button changes.
        FlatButton(logoutLabel, onLogout, Modifier.fillMaxWidth().testTag("role_home_logout"))
    }
}
