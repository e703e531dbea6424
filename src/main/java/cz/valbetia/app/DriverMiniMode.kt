/*
 * Enumerates the two driver mini modes, SHIFT and MAP.
 */
package cz.valbetia.app

enum class DriverMiniMode {
    SHIFT,
    MAP,
}
