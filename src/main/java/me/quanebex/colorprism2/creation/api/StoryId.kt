/*
 * Gives story identifiers their own type, distinct from plain strings.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class StoryId(val value: String)
