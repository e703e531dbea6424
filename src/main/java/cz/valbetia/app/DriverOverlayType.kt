/*
 * Names each overlay kind the driver UI can open, from incoming orders and QR screens to settings
 * and language menus.
 */
package cz.valbetia.app

enum class DriverOverlayType {
    INCOMING_ORDER,
    DECLINE_REASONS,
    QR_MENU,
    QR_INVITE,
    QR_DIRECT_RIDE,
    QR_NO_APP_RIDE,
    ROUTE_CHANGE_MENU,
    NO_APP_INVOICE_SHARE,
    ACHIEVEMENTS,
    SETTINGS_MENU,
    SETTINGS_USER_MENU,
    SETTINGS_APP_MENU,
    SETTINGS_FRIENDS_MENU,
    SETTINGS_COMPANY_MENU,
    SETTINGS_RIDES_MENU,
    LANGUAGE_MENU,
}
