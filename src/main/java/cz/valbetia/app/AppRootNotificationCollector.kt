/*
 * Consumes notification launch actions as a flow collector and applies each one at most once to
 * shared Compose state. An action goes through only when its nonce is newer than the last handled
 * one and it targets the signed-in driver. It then switches the route to driver home and either
 * answers the order or opens the decline overlay.
 */
package cz.valbetia.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class AppRootNotificationCollector(
    private val activeUserRole: UserRole,
    private val scope: CoroutineScope,
    private val context: Context,
    private val lastHandledNotificationNonce: MutableState<Long>,
    private val activeUserId: MutableState<String>,
    private val currentRoute: MutableState<String>,
    private val incomingRouteToPickupCoords: MutableState<List<Pair<Double, Double>>>,
    private val incomingRouteMainCoords: MutableState<List<Pair<Double, Double>>>,
    private val pendingDeclineOrderId: MutableState<String>,
    private val pendingDeclinePickupDistanceKm: MutableState<Double>,
    private val pendingDeclineTotalTripKm: MutableState<Double>,
    private val driverPickupRadiusKm: MutableState<Int>,
    private val pendingDeclineAuraKm: MutableState<Double>,
    private val driverOverlayName: MutableState<String?>
) : FlowCollector<NotificationLaunchAction> {
    override suspend fun emit(value: NotificationLaunchAction) {
        // Skip notification actions that were already handled.
        if (value.nonce <= lastHandledNotificationNonce.value) return
        // The nonce is recorded before the role and user check, so an action for another user is
        // still consumed and never replayed.
        lastHandledNotificationNonce.value = value.nonce
        if (
            activeUserRole != UserRole.DRIVER ||
            value.driverId != activeUserId.value
        ) {
            return
        }

        currentRoute.value = appScreenToRoute(AppScreen.DriverHome)
        when (value.action) {
            NOTIF_ACTION_ACCEPT -> {
                // Accepting answers the order directly. The notification is cancelled only when
                // the call returns without throwing; otherwise the failure is dropped and the
                // notification stays.
                scope.runCatching {
                    respondToIncomingOrder(
                        value.orderId,
                        value.driverId,
                        true
                    )
                }.onSuccess {
                    NotificationManagerCompat.from(context).cancel(incomingOrderNotificationId(value.orderId))
                }
            }

            NOTIF_ACTION_DECLINE -> {
                // Decline does not answer the order here but stages its figures for the decline
                // reasons overlay. Negative values are clamped to zero, e.g. pickup 2.5 km and
                // main 10 km give a 12.5 km total.
                val pickupKm = routeDistanceKm(incomingRouteToPickupCoords.value)
                val mainKm = routeDistanceKm(incomingRouteMainCoords.value)
                pendingDeclineOrderId.value = value.orderId
                pendingDeclinePickupDistanceKm.value = maxOf(0.0, pickupKm)
                pendingDeclineTotalTripKm.value = maxOf(0.0, mainKm + pickupKm)
                pendingDeclineAuraKm.value = driverPickupRadiusKm.value.toDouble()
                driverOverlayName.value = DriverOverlayType.DECLINE_REASONS.name
                NotificationManagerCompat.from(context).cancel(incomingOrderNotificationId(value.orderId))
            }
        }
    }
}
