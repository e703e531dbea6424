/*
 * Renders the passenger's settings without keeping a selection of its own. The current language
 * and theme come in as parameters, every enum entry is listed with a filled circle for the current
 * one, and taps are only reported through the callbacks. So the marked choice moves only after the
 * caller passes the new value back in.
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Language and theme choice for the passenger, with a way to the app settings.
 */
@Composable
fun CustomerSettingsPanel(
    language: AppLanguage,
    theme: AppThemeMode,
    userName: String,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (AppThemeMode) -> Unit,
    onOpenAppSettings: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every label goes through t with the passed language, so the whole panel switches
            // language as soon as the caller recomposes it with the new one.
            Text(t(language, "settings"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // A blank or whitespace-only name shows the unknown-user text.
            Text(userName.ifBlank { t(language, "settings_user_unknown") })
            Text(t(language, "lang"), fontWeight = FontWeight.SemiBold)
            // Entries are listed in enum order. Each label is the entry's nativeLabel rather than
            // a t lookup, and the test tag uses the entry name.
            AppLanguage.entries.forEach { option ->
                Text(
                    text = (if (option == language) "● " else "○ ") + option.nativeLabel,
                    modifier = Modifier.testTag("customer_settings_lang_${option.name}").clickable { onLanguageChange(option) },
                )
            }
            Text(t(language, "theme"), fontWeight = FontWeight.SemiBold)
            // The label key is "theme_" plus the entry name in lower case, so every theme entry
            // needs a matching key for t.
            AppThemeMode.entries.forEach { option ->
                Text(
                    text = (if (option == theme) "● " else "○ ") + t(language, "theme_" + option.name.lowercase()),
                    modifier = Modifier.testTag("customer_settings_theme_${option.name}").clickable { onThemeChange(option) },
                )
            }
            FlatButton(t(language, "settings_app"), onOpenAppSettings, Modifier.fillMaxWidth().testTag("customer_settings_app"))
            FlatButton(t(language, "back"), onClose, Modifier.fillMaxWidth().testTag("customer_panel_close"))
        }
    }
}
