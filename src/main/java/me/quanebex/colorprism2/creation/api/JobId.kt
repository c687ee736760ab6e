/*
 * Wraps a job's string identifier in its own inline type.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class JobId(val value: String)
