/*
 * Immutable snapshot of the messages screen that MessagesStateHolder publishes; every change
 * produces a new copy through copy().
 */
package me.quanebex.colorprism2.feature.messages

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationNotification
import me.quanebex.colorprism2.creation.api.NotificationId

data class MessagesUiState(
    val items: List<CreationNotification> = emptyList(),
    val nextCursor: String? = null,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val failure: CreationFailure? = null,
    val targetUnavailable: Boolean = false,
    val unavailableNotificationId: NotificationId? = null,
) {
    /**
     * Counts only the loaded pages.
     */
    val unreadCount: Int
        get() = items.count { it.isRead.not() }

    /**
     * Mirrors the guards in loadMore: true only when a cursor exists and no load is in progress.
     */
    val canLoadMore: Boolean
        get() = nextCursor != null && isRefreshing.not() && isLoadingMore.not()
}
