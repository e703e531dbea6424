package cz.valbetia.app

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** One notification per offered order, so a later post for the same order replaces it. */
internal fun incomingOrderNotificationId(orderId: String): Int = orderId.hashCode()

internal fun createDriverNotificationChannels(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(
        NotificationChannel(INCOMING_ORDERS_CHANNEL_ID, t(AppLanguage.CS, "incoming_order"), NotificationManager.IMPORTANCE_HIGH)
    )
    manager.createNotificationChannel(
        NotificationChannel(DRIVER_RUNNING_CHANNEL_ID, t(AppLanguage.CS, "shift"), NotificationManager.IMPORTANCE_LOW)
    )
    manager.createNotificationChannel(
        NotificationChannel(DRIVER_CHAT_CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_DEFAULT)
    )
}

/** Opens MainActivity with the notification extras that it turns into a NotificationLaunchAction. */
private fun launchIntent(context: Context, action: String, notificationAction: String, orderId: String, driverId: String): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
        .setAction(action)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(EXTRA_NOTIFICATION_ACTION, notificationAction)
        .putExtra(EXTRA_NOTIFICATION_ORDER_ID, orderId)
        .putExtra(EXTRA_NOTIFICATION_DRIVER_ID, driverId)
    return PendingIntent.getActivity(
        context,
        (action + orderId).hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}

@SuppressLint("MissingPermission")
internal fun postIncomingOrderNotification(context: Context, language: AppLanguage, order: DriverIncomingOrder, driverId: String) {
    val text = listOfNotNull(order.pickupLabel, order.dropoffLabel, order.priceCzk?.let { "$it Kč" }).joinToString(" → ")
    val notification = NotificationCompat.Builder(context, INCOMING_ORDERS_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("${t(language, "incoming_order")}: ${order.passengerName}")
        .setContentText(text)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(launchIntent(context, Intent.ACTION_MAIN, NOTIF_ACTION_OPEN, order.id, driverId))
        .addAction(0, t(language, "accept"), launchIntent(context, ACTION_INCOMING_ORDER_ACCEPT, NOTIF_ACTION_ACCEPT, order.id, driverId))
        .addAction(0, t(language, "decline"), launchIntent(context, ACTION_INCOMING_ORDER_DECLINE, NOTIF_ACTION_DECLINE, order.id, driverId))
        .setAutoCancel(true)
        .build()
    NotificationManagerCompat.from(context).notify(incomingOrderNotificationId(order.id), notification)
}

@SuppressLint("MissingPermission")
internal fun postDriverRunningNotification(context: Context, language: AppLanguage, status: DriverStatus) {
    val notification = NotificationCompat.Builder(context, DRIVER_RUNNING_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(statusLabel(status, language))
        .setOngoing(true)
        .build()
    NotificationManagerCompat.from(context).notify(DRIVER_RUNNING_NOTIFICATION_ID, notification)
}

@SuppressLint("MissingPermission")
internal fun postDriverChatNotification(context: Context, message: OrderChatMessage) {
    val notification = NotificationCompat.Builder(context, DRIVER_CHAT_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Chat")
        .setContentText(message.text.orEmpty())
        .setAutoCancel(true)
        .build()
    NotificationManagerCompat.from(context).notify(message.id.hashCode(), notification)
}
