/*
 * Holds the source project id, structure, rhythm and media requirements submitted for one template
 * save.
 */
package me.quanebex.colorprism2.feature.chat

data class TemplateSaveInput(
    val sourceProjectId: String,
    val structure: String,
    val rhythm: String,
    val mediaRequirements: List<String>,
)
