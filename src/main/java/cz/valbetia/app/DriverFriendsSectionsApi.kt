/*
 * Holds a driver's friend lists: incoming requests and friends, each split by passenger and
 * driver, plus outgoing requests.
 */
package cz.valbetia.app

data class DriverFriendsSectionsApi(
    val incomingPassenger: List<FriendRequestItem>,
    val incomingDriver: List<FriendRequestItem>,
    val friendsPassenger: List<FriendItem>,
    val friendsDriver: List<FriendItem>,
    val outgoing: List<OutgoingFriendRequest>
)
