/*
 * Sealed, so a when over these five screens must be exhaustive.
 */
package cz.valbetia.app

sealed interface AppScreen {
  data object Login : AppScreen

  data class RoleChooser(val roles: Set<UserRole>) : AppScreen

  data class WebOnlyRole(val roleLabel: String) : AppScreen

  data object DriverHome : AppScreen

  data object CustomerHome : AppScreen
}
