package cz.valbetia.app

/**
 * App configuration handed to overlays; the overlays read none of it yet.
 */
class AppConfig
