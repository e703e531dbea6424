/*
 * Three fixed choices of navigation app, with no extra fields.
 */
package cz.valbetia.app

enum class AppNavMode {
  WAZE,
  GOOGLE,
  MAPY
}
