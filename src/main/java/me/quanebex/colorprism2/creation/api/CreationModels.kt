/*
 * Defines the plain value types the creation API passes around: work layers, stored asset
 * versions, job summaries, the results of preview, adoption, draft and generation submissions,
 * planning state and spending totals. The data classes take equality from their constructor
 * fields, and their few derived flags are computed once when an instance is built. The single
 * function here checks whether a scene's source mode and generation mode may be combined.
 */
package me.quanebex.colorprism2.creation.api

import java.math.BigDecimal

enum class WaitingMode { WAIT, BACKGROUND }

data class WorkLayer(
    val id: String,
    val name: String,
    val isVisible: Boolean,
    val order: Int,
)

data class CreationAssetVersion(
    val id: String,
    val jobId: String,
    val kind: ProjectAssetMediaType,
    val sizeBytes: Long,
    val createdAt: String,
    val retrievalUrl: String? = null,
    val retrievalUrlExpiresAt: String? = null,
) {
    /**
     * Replaces the retrieval URL with "present" or "absent" so the link itself never reaches logs,
     * and leaves createdAt out of the output.
     */
    override fun toString(): String =
        "CreationAssetVersion(id=$id, jobId=$jobId, kind=$kind, sizeBytes=$sizeBytes, " +
            "retrievalUrl=${if (retrievalUrl == null) "absent" else "present"}, " +
            "retrievalUrlExpiresAt=$retrievalUrlExpiresAt)"
}

data class CreationJobSummary(
    val id: String,
    val type: CreationJobKind,
    val status: CreationJobStatus,
    val defaultDurationSeconds: Int? = null,
    val estimatedCostUsd: BigDecimal? = null,
    val createdAt: String? = null,
)

data class PreviewSubmission(
    val jobId: String,
    val status: PreviewStatus,
    val replayed: Boolean,
    val quoteRevision: Long? = null,
    val receipt: CommandReceipt,
)

data class PreviewAdoptionResult(
    val jobId: String,
    val assetVersionIds: List<String>,
    val project: ProjectWorkspace?,
)

data class DraftRevisionSubmission(
    val job: CreationJobSummary,
    val replayed: Boolean,
)

data class GenerationSubmissionResult(
    val project: ProjectWorkspace,
    val job: CreationSessionJob,
)

data class PlanningTurn(
    val userInput: String? = null,
    val assistantMessage: String,
) {
    /**
     * Computed in the class body, so it is not part of equals or copy parameters; null, "" or "  "
     * all give false.
     */
    val hasUserInput: Boolean = !userInput.isNullOrBlank()
}

enum class PlanningSuggestionStatus { PROPOSED, SELECTED, DISMISSED, UNKNOWN }

data class PlanningSuggestion(
    val id: String,
    val title: String,
    val status: PlanningSuggestionStatus,
) : Comparable<PlanningSuggestion> {
    /**
     * Orders by id alone, so two suggestions with equal ids compare as 0 even when their title or
     * status differ.
     */
    override fun compareTo(other: PlanningSuggestion): Int = id.compareTo(other.id)
}

data class PlanningProposal(
    val id: String,
    val target: String,
    val summary: String,
    val expectedRevision: Long,
    val adoptedRevision: Long? = null,
    val blockedReason: String? = null,
    val adoptedAt: String? = null,
)

data class PlanningState(
    val brief: String? = null,
    val issueSummary: String? = null,
    val selectedSuggestionId: String? = null,
    val suggestions: List<PlanningSuggestion> = emptyList(),
    val proposals: List<PlanningProposal> = emptyList(),
    val conversation: List<PlanningTurn> = emptyList(),
) {
    /**
     * False for an empty conversation or one made only of assistant turns; one non-blank user
     * input makes it true.
     */
    val hasUserMessage: Boolean = conversation.any(PlanningTurn::hasUserInput)
}

data class CreationUsage(
    val settledUsd: BigDecimal = BigDecimal.ZERO,
    val reservedUsd: BigDecimal = BigDecimal.ZERO,
    val safeSpendableUsd: BigDecimal = BigDecimal.ZERO,
)

/**
 * KEEP_ORIGINAL pairs only with NONE, GENERATION_REFERENCE accepts REFERENCE_IMAGE or
 * IMAGE_TO_VIDEO, and UNKNOWN rejects every generation mode, e.g. KEEP_ORIGINAL with
 * IMAGE_TO_VIDEO gives false.
 */
fun isSupportedSceneMode(
    sourceMode: SceneSourceMode,
    generationMode: SceneGenerationMode,
): Boolean = when (sourceMode) {
    SceneSourceMode.KEEP_ORIGINAL -> generationMode == SceneGenerationMode.NONE
    SceneSourceMode.GENERATION_REFERENCE -> generationMode == SceneGenerationMode.REFERENCE_IMAGE ||
        generationMode == SceneGenerationMode.IMAGE_TO_VIDEO
    SceneSourceMode.UNKNOWN -> false
}
