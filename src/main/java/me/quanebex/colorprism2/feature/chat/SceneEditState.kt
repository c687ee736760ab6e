/*
 * Immutable snapshot of one scene edit: the draft scene, the revision the edit is based on, the
 * editable text and duration, and submission status.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.DraftScene

/**
 * As a data class, changes are made with copy(); status fields default to idle and unset.
 */
data class SceneEditState(
    val scene: DraftScene,
    val baseRevision: Long,
    val title: String,
    val description: String,
    val narration: String,
    val targetDurationMillis: Long,
    val isSubmitting: Boolean = false,
    val failure: CreationFailure? = null,
    val validation: SceneEditValidation? = null,
    val clientOperationId: ClientOperationId? = null,
)
