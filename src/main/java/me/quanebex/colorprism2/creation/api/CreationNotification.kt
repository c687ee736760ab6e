/*
 * Holds one creation notification, keeping the raw event type beside the parsed one; it counts as
 * read exactly when readAt is non-null.
 */
package me.quanebex.colorprism2.creation.api

data class CreationNotification(
    val id: NotificationId,
    val target: NotificationTarget,
    val eventType: CreationNotificationEventType,
    val rawEventType: String,
    val eventId: NotificationEventId,
    val readAt: String?,
    val createdAt: String,
) {
    val isRead: Boolean get() = readAt != null
}
