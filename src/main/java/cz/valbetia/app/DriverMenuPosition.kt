package cz.valbetia.app

/** Edge of the screen where the driver menu is placed. */
enum class DriverMenuPosition { TOP, BOTTOM, LEFT, RIGHT }
