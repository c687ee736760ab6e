/*
 * Wraps an operation id string in its own compile-time type.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class ClientOperationId(val value: String)
