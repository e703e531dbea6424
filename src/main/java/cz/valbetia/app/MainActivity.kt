/*
 * Starts the app by creating the driver notification channels and showing AppRoot. It turns a
 * notification's action extras into NotificationLaunchAction events on notificationLaunchActions.
 * This happens both for the launching intent and for intents delivered later to the running
 * activity.
 */
package cz.valbetia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createDriverNotificationChannels(this)
        // Skipped when the activity is recreated, so the launching intent's action is not emitted
        // again.
        if (savedInstanceState == null) handleNotificationIntent(intent)
        setContent { AppRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    /** An incoming-order notification's Accept or Decline becomes a NotificationLaunchAction. */
    private fun handleNotificationIntent(intent: Intent?) {
        // Intents without the action extra are ignored. The nanosecond nonce keeps two taps of the
        // same action distinct, and missing ids become empty strings.
        val action = intent?.getStringExtra(EXTRA_NOTIFICATION_ACTION) ?: return
        notificationLaunchActions.tryEmit(
            NotificationLaunchAction(
                nonce = System.nanoTime(),
                action = action,
                orderId = intent.getStringExtra(EXTRA_NOTIFICATION_ORDER_ID).orEmpty(),
                driverId = intent.getStringExtra(EXTRA_NOTIFICATION_DRIVER_ID).orEmpty(),
            )
        )
    }
}
