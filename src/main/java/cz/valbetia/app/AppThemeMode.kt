package cz.valbetia.app

/**
 * AUTO follows the system's dark mode. Stored by name under KEY_SESSION_APP_THEME.
 */
enum class AppThemeMode {
    AUTO,
    LIGHT,
    DARK
}
