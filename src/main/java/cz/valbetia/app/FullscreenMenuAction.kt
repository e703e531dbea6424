/*
 * Pairs a menu label with a no-argument, no-result callback stored as onClick.
 */
package cz.valbetia.app

data class FullscreenMenuAction(
    val label: String,
    val onClick: () -> Unit,
)
