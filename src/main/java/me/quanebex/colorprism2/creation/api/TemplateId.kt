/*
 * Gives template ID strings their own type, although TemplateRepository takes plain Strings.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class TemplateId(
    val value: String,
)
