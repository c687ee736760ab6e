/*
 * Keeps the messages screen's notification list in one StateFlow, filled from the repository in
 * pages of 20. refresh replaces the list with the first page, and loadMore follows nextCursor and
 * merges the new page by eventId. open marks an item read, then hands its target to an opener that
 * the caller supplies. Each step publishes through update on the shared flow. refresh returns
 * early while a refresh runs, and loadMore returns early while either load runs or when no cursor
 * is held.
 */
package me.quanebex.colorprism2.feature.messages

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.CreationNotification
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.NotificationId
import me.quanebex.colorprism2.creation.api.NotificationRepository
import me.quanebex.colorprism2.creation.api.NotificationTarget

class MessagesStateHolder(
    private val repository: NotificationRepository,
) {
    /**
     * update runs its lambda against the latest value, so each write builds on whatever another
     * method last published.
     */
    private val mutableState = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = mutableState.asStateFlow()

    suspend fun refresh() {
        if (mutableState.value.isRefreshing) return
        // Clears the earlier failure and the unavailable-target notice, so no stale error shows
        // while the first page loads.
        mutableState.update { it.copy(isRefreshing = true, failure = null, targetUnavailable = false, unavailableNotificationId = null) }
        when (val result = repository.list(cursor = null, limit = PAGE_SIZE)) {
            is CreationResult.Success -> mutableState.update {
                // Replaces the list rather than appending to it; duplicates by eventId keep their
                // first occurrence, so [A(e1), B(e2), C(e1)] becomes [A, B].
                it.copy(
                    items = result.value.items.distinctBy { notification -> notification.eventId },
                    nextCursor = result.value.nextCursor,
                    isRefreshing = false,
                )
            }

            is CreationResult.Failure -> mutableState.update {
                it.copy(isRefreshing = false, failure = result.reason)
            }
        }
    }

    suspend fun loadMore() {
        val current = mutableState.value
        // A null cursor means no further page is known, so there is nothing to fetch.
        val cursor = current.nextCursor ?: return
        if (current.isRefreshing || current.isLoadingMore) return
        mutableState.update { it.copy(isLoadingMore = true, failure = null) }
        when (val result = repository.list(cursor = cursor, limit = PAGE_SIZE)) {
            is CreationResult.Success -> mutableState.update {
                // associateBy and toMutableMap keep insertion order, so known items stay in place
                // and items with new eventIds are appended at the end.
                val byId = it.items.associateBy { notification -> notification.eventId }.toMutableMap()
                result.value.items.forEach { notification ->
                    val existing = byId[notification.eventId]
                    // An already known entry is only replaced by a copy that has since been read.
                    if (existing == null || (!existing.isRead && notification.isRead)) {
                        byId[notification.eventId] = notification
                    }
                }
                it.copy(
                    items = byId.values.toList(),
                    nextCursor = result.value.nextCursor,
                    isLoadingMore = false,
                )
            }

            is CreationResult.Failure -> mutableState.update {
                it.copy(isLoadingMore = false, failure = result.reason)
            }
        }
    }

    suspend fun open(
        notificationId: NotificationId,
        openTarget: suspend (NotificationTarget) -> MessageTargetOpenResult,
    ) {
        // The lookup matches on id while replaceNotification matches on eventId; an id missing
        // from the loaded list makes the call do nothing.
        val notification = mutableState.value.items.firstOrNull { it.id == notificationId } ?: return
        val target = when (val result = repository.markRead(notificationId)) {
            is CreationResult.Success -> {
                replaceNotification(result.value)
                result.value.target
            }
            is CreationResult.Failure -> {
                mutableState.update { it.copy(failure = result.reason) }
                notification.target
            }
        }
        // The read copy is already in the list before the target opens.
        val outcome = openTarget(target)
        // Any outcome other than UNAVAILABLE clears both fields, so a later successful open hides
        // an earlier notice.
        mutableState.update {
            it.copy(
                targetUnavailable = outcome == MessageTargetOpenResult.UNAVAILABLE,
                unavailableNotificationId =
                    notificationId.takeIf { outcome == MessageTargetOpenResult.UNAVAILABLE },
            )
        }
    }

    fun dismissUnavailableTarget() {
        // Resets both unavailable-target fields together, the same way open and refresh set them.
        mutableState.update { it.copy(targetUnavailable = false, unavailableNotificationId = null) }
    }

    private fun replaceNotification(updated: CreationNotification) {
        mutableState.update { state ->
            state.copy(
                items = state.items.map { notification ->
                    if (notification.eventId == updated.eventId) updated else notification
                },
                failure = null,
            )
        }
    }

    private companion object {
        /**
         * Page size used by both refresh and loadMore.
         */
        const val PAGE_SIZE = 20
    }
}
