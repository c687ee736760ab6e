/*
 * Pairs a created template's id with its schema version string.
 */
package me.quanebex.colorprism2.creation.api

data class CreatedTemplate(
    val templateId: TemplateId,
    val schemaVersion: String,
)
