/*
 * Wraps a creation command id string in its own compile-time type.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class CreationCommandId(val value: String)
