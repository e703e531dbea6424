package cz.valbetia.app

/** One notification per offered order, so a later post for the same order replaces it. */
internal fun incomingOrderNotificationId(orderId: String): Int = orderId.hashCode()
