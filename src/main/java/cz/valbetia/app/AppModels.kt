/*
 * Shared constants: a base address and a property key, key names for one preferences store, timing
 * intervals, notification channel and identifier values, and intent extra and action strings.
 * Every KEY_SESSION_ name is a key inside the store named by SESSION_PREFS_NAME.
 */
package cz.valbetia.app

const val API_BASE_URL = "https://app.example"

const val API_BASE_URL_PROPERTY = "valbetia.api.base"

const val SESSION_PREFS_NAME = "valbetia_native_session"

const val KEY_SESSION_DEVICE_ID = "device_id"

const val KEY_SESSION_USER_ID = "user_id"

const val KEY_SESSION_USER_NAME = "user_name"

const val KEY_SESSION_USER_ROLE = "user_role"

const val KEY_SESSION_DRIVER_STATUS = "driver_status"

const val KEY_SESSION_ROUTE = "route"

const val KEY_SESSION_DRIVER_LAT_BITS = "driver_lat_bits"

const val KEY_SESSION_DRIVER_LON_BITS = "driver_lon_bits"

const val KEY_SESSION_PICKUP_RADIUS_KM = "pickup_radius_km"

const val KEY_SESSION_APP_THEME = "app_theme"

const val KEY_SESSION_APP_LANGUAGE = "app_language"

const val KEY_SESSION_APP_NAV = "app_nav"

const val KEY_SESSION_APP_FOREGROUND = "app_foreground"

/**
 * At 5_000 ms (five seconds), the heartbeat interval is twice the 2_500 ms order poll interval.
 */
const val HEARTBEAT_INTERVAL_MS = 5_000L

const val ORDER_POLL_INTERVAL_MS = 2_500L

const val INCOMING_ORDERS_CHANNEL_ID = "incoming_orders"

const val DRIVER_RUNNING_CHANNEL_ID = "driver_running"

const val DRIVER_CHAT_CHANNEL_ID = "driver_chat"

const val DRIVER_RUNNING_NOTIFICATION_ID = 41001

const val EXTRA_NOTIFICATION_ACTION = "valbetia_notification_action"

const val EXTRA_NOTIFICATION_ORDER_ID = "valbetia_notification_order_id"

const val EXTRA_NOTIFICATION_DRIVER_ID = "valbetia_notification_driver_id"

const val NOTIF_ACTION_OPEN = "open"

const val NOTIF_ACTION_ACCEPT = "accept"

const val NOTIF_ACTION_DECLINE = "decline"

/**
 * Both action strings begin with the package name, which keeps them apart from actions of other
 * apps.
 */
const val ACTION_INCOMING_ORDER_ACCEPT = "cz.valbetia.app.INCOMING_ORDER_ACCEPT"

const val ACTION_INCOMING_ORDER_DECLINE = "cz.valbetia.app.INCOMING_ORDER_DECLINE"
