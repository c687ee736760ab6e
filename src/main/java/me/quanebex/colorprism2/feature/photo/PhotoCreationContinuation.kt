/*
 * Models the three ways a photo creation can continue: album, template or project. Each case
 * carries a photo selection id next to its own identifiers.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

sealed interface PhotoCreationContinuation {
    /**
     * Declared on the sealed interface, so callers can read it without a when over the subtypes.
     */
    val selectionId: PhotoSelectionId

    data class Album(
        override val selectionId: PhotoSelectionId,
    ) : PhotoCreationContinuation

    data class Template(
        val templateId: String,
        val creationSessionId: String,
        val creationSessionVersion: Long,
        val readyAssetCount: Int,
        override val selectionId: PhotoSelectionId,
    ) : PhotoCreationContinuation

    data class Project(
        val projectId: ProjectId,
        val batchId: String,
        override val selectionId: PhotoSelectionId,
    ) : PhotoCreationContinuation
}
