/*
 * Lists notifications by cursor, 20 per page by default, and marks one notification read.
 */
package me.quanebex.colorprism2.creation.api

interface NotificationRepository {
    suspend fun list(
        cursor: String? = null,
        limit: Int = 20,
    ): CreationResult<NotificationPage>

    suspend fun markRead(notificationId: NotificationId): CreationResult<CreationNotification>
}
