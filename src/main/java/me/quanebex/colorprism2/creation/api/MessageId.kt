/*
 * Gives message identifiers their own inline type over a plain string.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class MessageId(val value: String)
