/*
 * Identifies a route-change field by type, with index -1 when none is given.
 */
package cz.valbetia.app

internal object DriverRouteChangeOverlay {
    data class FieldTarget(
        val type: String,
        val index: Int = -1,
    )
}
