/*
 * Enumerates six map centering modes; declaration order fixes each value's ordinal.
 */
package cz.valbetia.app

enum class MapCenterMode {
    FREE,
    DRIVER,
    AURA,
    NAVIGATION,
    CURRENT_ROUTE,
    FULL_ROUTE,
}
