/*
 * Carries separate ok and conflict flags, plus a nullable session and a nullable error message.
 */
package cz.valbetia.app

data class DriverSessionLockResult(
    val ok: Boolean,
    val conflict: Boolean,
    val session: DriverSessionLockApi?,
    val error: String?
)
