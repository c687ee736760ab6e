/*
 * One page of notifications plus the cursor for the next page, if any.
 */
package me.quanebex.colorprism2.creation.api

data class NotificationPage(
    val items: List<CreationNotification>,
    val nextCursor: String?,
)
