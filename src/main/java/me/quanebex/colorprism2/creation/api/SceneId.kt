/*
 * Inline wrapper that keeps scene ids typed apart from plain strings.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class SceneId(val value: String)
