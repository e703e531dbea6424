/*
 * Answers a favorite-added popup with an accepting response, then hides it, whether or not the
 * request fails.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun dismissFavoriteAddedPopup(
    popup: FriendRequestItem,
    dismissedFavoritePopupIds: SnapshotStateList<String>,
    driverId: String,
    favoriteAddedPopup: MutableState<FriendRequestItem?>
) {
    // The popup is dismissed whether or not the response succeeds.
    runCatching { friendActionRespond(popup.id, driverId, true) }
    // Blank ids are never recorded, and the contains check keeps the dismissed list free of
    // duplicates.
    if (popup.id.isNotBlank() && !dismissedFavoritePopupIds.contains(popup.id)) {
        dismissedFavoritePopupIds.add(popup.id)
    }
    favoriteAddedPopup.value = null
}
