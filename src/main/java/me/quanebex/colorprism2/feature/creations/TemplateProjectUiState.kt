/*
 * Holds the screen state for choosing a story template and creating a project from it. The stored
 * fields come from outside, while `requirements`, `missingRequirementIndexes` and `canConfirm` are
 * recomputed from them on every read. Confirmation depends on the per-requirement statuses worked
 * out below.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.StoryTemplate

internal data class TemplateProjectUiState(
    val phase: TemplateProjectPhase = TemplateProjectPhase.IDLE,
    val templates: List<StoryTemplate> = emptyList(),
    val selectedTemplate: StoryTemplate? = null,
    val creationSessionId: String? = null,
    val creationSessionVersion: Long? = null,
    val selectionId: String? = null,
    val readyAssetCount: Int = 0,
    val removedRequirementIndexes: Set<Int> = emptySet(),
    val nextCursor: String? = null,
    val failure: CreationFailure? = null,
    val retryAvailable: Boolean = false,
    val createdProjectId: ProjectId? = null,
) {
    val requirements: List<TemplateRequirementUiModel>
        get() {
            // Ready assets fill the non-removed requirements in order.
            var ready = 0
            return selectedTemplate?.mediaRequirements.orEmpty().mapIndexed { index, label ->
                val status = if (index in removedRequirementIndexes) RequirementStatus.REMOVED else if (ready++ < readyAssetCount) RequirementStatus.READY
                else RequirementStatus.MISSING
                TemplateRequirementUiModel(index, label, status)
            }
        }

    val missingRequirementIndexes: List<Int>
        get() = requirements.filter { it.status == RequirementStatus.MISSING }.map { it.index }

    /**
     * Needs DETAIL_READY, a selected template, a non-blank session id, a version of at least 1
     * (null counts as 0) and no MISSING requirement; REMOVED requirements do not block it.
     */
    val canConfirm: Boolean
        get() =
            phase == TemplateProjectPhase.DETAIL_READY &&
                selectedTemplate != null &&
                !creationSessionId.isNullOrBlank() &&
                (creationSessionVersion ?: 0L) >= 1L &&
                missingRequirementIndexes.isEmpty()
}
