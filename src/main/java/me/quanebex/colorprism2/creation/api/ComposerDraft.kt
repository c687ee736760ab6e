/*
 * Holds a project's composer text plus an optional message reference.
 */
package me.quanebex.colorprism2.creation.api

data class ComposerDraft(
    val projectId: ProjectId,
    val text: String,
    val reference: MessageReference?,
)
