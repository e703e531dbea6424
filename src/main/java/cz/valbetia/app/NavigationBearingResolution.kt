/*
 * Immutable result of one bearing step: nullable bearing and deltas, its time, step limit and
 * status.
 */
package cz.valbetia.app

data class NavigationBearingResolution(
    val nextBearing: Float?,
    val nextAtMs: Long,
    val delta: Float?,
    val clampedDelta: Float?,
    val maxStep: Float,
    val status: String,
)
