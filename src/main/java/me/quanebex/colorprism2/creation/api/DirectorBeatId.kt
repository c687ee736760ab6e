/*
 * Gives beat ids their own type over a plain string.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class DirectorBeatId(val value: String)
