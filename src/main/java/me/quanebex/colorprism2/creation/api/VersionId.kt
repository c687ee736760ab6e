/*
 * Gives version identifiers their own type, typically represented as the bare string at runtime.
 */
package me.quanebex.colorprism2.creation.api

import kotlin.jvm.JvmInline

@JvmInline
value class VersionId(val value: String)
