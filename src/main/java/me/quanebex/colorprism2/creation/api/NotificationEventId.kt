/*
 * Wraps a notification event identifier string as its own inline type.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class NotificationEventId(val value: String)
