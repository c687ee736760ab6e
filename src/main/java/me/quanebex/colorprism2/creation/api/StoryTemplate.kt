package me.quanebex.colorprism2.creation.api

/** Story template metadata. */
data class StoryTemplate(
    val id: TemplateId,
    val structure: String,
    val rhythm: String,
    val mediaRequirements: List<String>,
    val schemaVersion: String,
    val createdAt: String,
)
