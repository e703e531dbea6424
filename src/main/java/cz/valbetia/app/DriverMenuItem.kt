/*
 * Describes one driver menu entry: a label, an optional click action, an active flag, an optional
 * background color and optional composable content.
 */
package cz.valbetia.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

data class DriverMenuItem(
    val id: String,
    val label: String,
    val onClick: (() -> Unit)? = null,
    val active: Boolean = false,
    val background: Color? = null,
    val customContent: (@Composable () -> Unit)? = null
)
