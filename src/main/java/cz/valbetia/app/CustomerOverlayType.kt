/*
 * Enumerates nine overlay kinds, with NONE as a value of its own.
 */
package cz.valbetia.app

enum class CustomerOverlayType {
    NONE,
    MENU,
    MAP_PICKER,
    CHAT,
    DIRECT_RIDE,
    FAVORITES,
    DRIVER_PREFS,
    RIDES,
    SETTINGS
}
