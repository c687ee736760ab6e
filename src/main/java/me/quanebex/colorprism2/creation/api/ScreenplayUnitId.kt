/*
 * Wraps an identifier string in its own type, keeping it apart from plain strings.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class ScreenplayUnitId(val value: String)
