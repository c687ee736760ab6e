/*
 * An inline wrapper that gives idea ids their own type, apart from plain strings.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline value class IdeaId(val value: String)
