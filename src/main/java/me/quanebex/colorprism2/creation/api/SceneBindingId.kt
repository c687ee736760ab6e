/*
 * Wraps a binding identifier string in a distinct type, usually without runtime boxing.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class SceneBindingId(val value: String)
