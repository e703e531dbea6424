package cz.valbetia.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AppRoot() {
    Text(t(AppLanguage.CS, "login_title"))
}
