/*
 * Carries a login option's id, name and role; equality compares all three.
 */
package cz.valbetia.app

data class NativeLoginOption(
    val id: String,
    val name: String,
    val role: UserRole,
)
