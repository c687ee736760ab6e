/*
 * Holds one immutable snapshot of the album story screen: phase, generated ideas and the chosen
 * one, answers keyed by string, failure details, capability gate, created project and selection
 * ids, and notices. Defaults describe a fresh screen waiting for an upload with the gate ALLOWED.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * As a data class it is updated through copy(), so unchanged fields carry over; a null
 * retryableJobFailure is distinct from false.
 */
data class AlbumStoryUiState(
    val phase: AlbumStoryPhase = AlbumStoryPhase.WAITING_FOR_UPLOAD,
    val ideas: List<Idea> = emptyList(),
    val selectedIdeaId: IdeaId? = null,
    val answers: Map<String, String> = emptyMap(),
    val failure: CreationFailure? = null,
    val failureMessage: String? = null,
    val retryableJobFailure: Boolean? = null,
    val capabilityGate: PhotoCapabilityGate = PhotoCapabilityGate.ALLOWED,
    val createdProjectId: ProjectId? = null,
    val selectionId: PhotoSelectionId? = null,
    val analysisErrorNotice: String? = null,
    val questionErrorNotice: String? = null,
    val recoveryNotice: String? = null,
    val operationLabel: String? = null,
    val pendingFeedback: String? = null,
    val story: String? = null,
)
