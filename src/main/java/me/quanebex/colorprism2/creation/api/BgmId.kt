/*
 * Wraps a string ID in its own type, usually unboxed at runtime.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class BgmId(val value: String)
