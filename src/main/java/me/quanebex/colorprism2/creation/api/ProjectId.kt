/*
 * Gives project ids their own type; JvmInline avoids boxing in most uses.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline value class ProjectId(val value: String)
