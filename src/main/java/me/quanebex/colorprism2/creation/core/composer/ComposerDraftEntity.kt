/*
 * One project's composer draft: its text plus an optional reference and scene revision.
 */
package me.quanebex.colorprism2.creation.core.composer

data class ComposerDraftEntity(
    val projectId: String,
    val text: String,
    val referenceType: String?,
    val referenceTargetId: String?,
    val sceneRevision: Long?,
    val referenceRawType: String?,
)
