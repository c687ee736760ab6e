/*
 * Wraps a notification identifier string as its own inline type.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class NotificationId(val value: String)
