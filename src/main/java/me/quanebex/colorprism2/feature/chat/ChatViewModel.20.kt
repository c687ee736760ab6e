package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.PlanningEvent
import me.quanebex.colorprism2.creation.api.PlanningEventKind
import me.quanebex.colorprism2.creation.api.PlanningPhase as PlanningPhaseCodes
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneId

internal val INITIAL_PLACEHOLDER_SCENE_TITLES = listOf("开场", "发展", "收束")

internal val RETRYABLE_PLANNING_FAILURE_CODES = setOf(
    "agent_unavailable",
    "provider_rate_limited",
)

internal fun PendingCreationCommand.isTerminalDeliveryFailure(): Boolean {
    return status == LocalCommandStatus.NEEDS_USER_ACTION ||
        status == LocalCommandStatus.FAILED
}

/**
 * Idle and Failed leave the draft writable. Every in-flight or unsynced state blocks further
 * writes.
 */
fun DraftMutationState.isWriteLocked(): Boolean {
    return this is DraftMutationState.Submitting ||
        this is DraftMutationState.PendingDelivery ||
        this is DraftMutationState.AwaitingWorkspace ||
        this is DraftMutationState.SyncFailed
}

internal fun DraftMutationState.clientOperationIdOrNull(): ClientOperationId? {
    return when (this) {
        DraftMutationState.Idle -> null
        is DraftMutationState.Submitting -> clientOperationId
        is DraftMutationState.PendingDelivery -> clientOperationId
        is DraftMutationState.AwaitingWorkspace -> clientOperationId
        is DraftMutationState.SyncFailed -> clientOperationId
        is DraftMutationState.Failed -> clientOperationId
    }
}

fun changedSceneIds(before: DraftRevision?, after: DraftRevision?): Set<SceneId> {
    // Only scenes present in the newer revision are reported, either new or changed. Removed
    // scenes are not reported, and an equal or older revision yields an empty set.
    if (before == null || after == null || after.revision <= before.revision) return emptySet()
    val previous = before.scenes.associateBy { it.id }
    return after.scenes
        .filter { previous[it.id] != it }
        .mapTo(linkedSetOf()) { it.id }
}

/**
 * Undo is offered only when the newer revision is a direct child of the earlier one.
 */
fun undoTargetRevisionId(before: DraftRevision?, after: DraftRevision?): String? {
    val target = before?.id ?: return null
    return target.takeIf {
        after != null &&
            after.revision > before.revision &&
            after.parentRevisionId == target
    }
}

internal fun ProjectWorkspace.withStableSceneProgress(previous: ProjectWorkspace?): ProjectWorkspace {
    // Scenes are ranked by position, with input order breaking ties. For example, A(position 2),
    // B(1), C(1) give B=0, C=1, A=2. Executions for scenes not in the draft sort after all of
    // them.
    val draftOrder = draft?.scenes.orEmpty()
        .withIndex()
        .sortedWith(compareBy({ it.value.position }, { it.index }))
        .mapIndexed { index, value -> value.value.id to index }
        .toMap()
    val previousJobs = previous?.activeJobs.orEmpty().associateBy { it.id }
    return copy(
        activeJobs = activeJobs.map { job ->
            val previousExecutions = previousJobs[job.id]
                ?.sceneExecutions
                .orEmpty()
                .associateBy { it.sceneId }
            val latestExecutions = job.sceneExecutions
                .groupBy { it.sceneId }
                .map { (sceneId, executions) ->
                    val latest = executions.maxWithOrNull(
                        compareBy<SceneExecution> { it.status.presentationPriority }
                            .thenBy { it.rawStatus },
                    ) ?: return@map null
                    // Keep an earlier successful execution when the latest one has not succeeded.
                    val previousSuccess = previousExecutions[sceneId]
                    if (previousSuccess?.status.isSuccessful && !latest.status.isSuccessful) previousSuccess else latest
                }.filterNotNull()
            job.copy(
                sceneExecutions = latestExecutions
                    .sortedWith(
                        compareBy<SceneExecution> { draftOrder[it.sourceSceneId ?: it.sceneId] ?: Int.MAX_VALUE }
                            .thenBy { it.batchIndex ?: 1 }
                            .thenBy { it.sceneId.value },
                    ),
            )
        },
    )
}

private val SceneExecutionStatus?.isSuccessful: Boolean
    get() = this == SceneExecutionStatus.SUCCEEDED || this == SceneExecutionStatus.REUSED

/**
 * The ordering decides which execution per scene is shown: a finished success outranks a failure,
 * a cancel or a still-queued retry. REUSED and SUCCEEDED tie, so rawStatus breaks the tie.
 */
private val SceneExecutionStatus.presentationPriority: Int
    get() = when (this) {
        SceneExecutionStatus.UNKNOWN -> 0
        SceneExecutionStatus.QUEUED -> 1
        SceneExecutionStatus.RUNNING -> 2
        SceneExecutionStatus.CANCELED -> 3
        SceneExecutionStatus.FAILED -> 4
        SceneExecutionStatus.REUSED,
        SceneExecutionStatus.SUCCEEDED -> 5
    }

fun PlanningEvent.toUiEvent(): PlanningStreamEvent? {
    val operationId = clientOperationId
    val sequence = sequence
    return when (kind) {
        PlanningEventKind.PHASE -> PlanningStreamEvent.PhaseChanged(
            clientOperationId = operationId,
            sequence = sequence,
            phase = when (phase) {
                PlanningPhaseCodes.RECEIVED -> PlanningPhase.RECEIVED
                PlanningPhaseCodes.PLANNING -> PlanningPhase.ADJUSTING_STORYBOARD
                PlanningPhaseCodes.RETRYING -> PlanningPhase.RETRYING
                PlanningPhaseCodes.RESPONDING -> PlanningPhase.WRITING_REPLY
                PlanningPhaseCodes.VALIDATING,
                PlanningPhaseCodes.APPLYING,
                PlanningPhaseCodes.COMMITTING -> PlanningPhase.VALIDATING
                // A completed phase keeps showing the reply step. Terminal and unknown codes, and
                // null, fall back to the first visible phase.
                PlanningPhaseCodes.COMPLETED -> PlanningPhase.WRITING_REPLY
                PlanningPhaseCodes.FAILED,
                PlanningPhaseCodes.CANCELED,
                PlanningPhaseCodes.UNKNOWN,
                PlanningPhaseCodes.UNDERSTANDING,
                null -> PlanningPhase.READING_STORY
            },
        )
        PlanningEventKind.ASSISTANT_DELTA -> delta?.let {
            PlanningStreamEvent.TextDelta(
                clientOperationId = operationId,
                sequence = sequence,
                delta = it,
                validated = it.isPublicAssistantText(),
            )
        }
        PlanningEventKind.TOOL_STARTED -> {
            val activityId = activityId
            val activityCode = activityCode
            // Tool events without an activity id or code are dropped, because the UI cannot pair
            // start and completion without both.
            if (activityId.isNullOrBlank() || activityCode.isNullOrBlank()) {
                null
            } else {
                PlanningStreamEvent.ToolStarted(
                    clientOperationId = operationId,
                    sequence = sequence,
                    activityId = activityId,
                    activityCode = activityCode,
                )
            }
        }
        PlanningEventKind.TOOL_COMPLETED -> {
            val activityId = activityId
            val activityCode = activityCode
            if (activityId.isNullOrBlank() || activityCode.isNullOrBlank()) {
                null
            } else {
                PlanningStreamEvent.ToolCompleted(
                    clientOperationId = operationId,
                    sequence = sequence,
                    activityId = activityId,
                    activityCode = activityCode,
                    outcome = when (activityStatus) {
                        "succeeded" -> AgentActivityOutcome.SUCCEEDED
                        "rejected" -> AgentActivityOutcome.REJECTED
                        else -> AgentActivityOutcome.FAILED
                    },
                )
            }
        }
        PlanningEventKind.ASSISTANT_COMPLETED -> content?.let {
            PlanningStreamEvent.TextSnapshot(
                clientOperationId = operationId,
                sequence = sequence,
                content = it,
                validated = it.isPublicAssistantText(),
            )
        }
        // A committed workspace is still shown as validating until the COMPLETED event arrives.
        PlanningEventKind.WORKSPACE_COMMITTED -> PlanningStreamEvent.PhaseChanged(
            clientOperationId = operationId,
            sequence = sequence,
            phase = PlanningPhase.VALIDATING,
        )
        PlanningEventKind.COMPLETED -> PlanningStreamEvent.Completed(
            clientOperationId = operationId,
            sequence = sequence,
            workspaceRevision = workspaceRevision,
        )
        PlanningEventKind.FAILED -> PlanningStreamEvent.Failed(
            clientOperationId = operationId,
            sequence = sequence,
            errorCode = errorCode,
            diagnosticId = diagnosticId,
            failureStage = failureStage,
            violationCode = violationCode,
            fieldPath = fieldPath,
        )
        PlanningEventKind.CANCELED -> PlanningStreamEvent.Canceled(
            clientOperationId = operationId,
            sequence = sequence,
        )
        // Unknown kinds produce no UI event instead of failing.
        PlanningEventKind.UNKNOWN -> null
    }
}

private val INTERNAL_AGENT_TERMS = listOf(
    "validation_token",
    "candidate_hash",
    "create_proposal",
    "validate_candidate_patch",
    "search_project_assets",
    "inspect_assets",
    "request_asset_selection",
    "base_revision",
    "tool_call_id",
    "asset_id",
    "scene_id",
    "authorization:",
    "bearer ",
    "api_key",
    "arguments=",
    "变更令牌",
    "验证令牌",
    "候选哈希",
    "工具参数",
)

private val INTERNAL_REPLY_PATTERNS = listOf(
    Regex("""^(?:```|~~~|[\[{])"""),
    Regex("""[\"'][a-z_][a-z0-9_]*[\"']\s*:"""),
    Regex("""(?:[a-z]:\\|/(?:home|opt|root|tmp|var)/)\S+"""),
)

/**
 * Blank or whitespace-only text is never public, so an empty delta or snapshot is reported as not
 * public.
 */
fun String.isPublicAssistantText(): Boolean {
    // Lowercasing first lets the lowercase terms and patterns match any casing, and trimming
    // leading whitespace keeps an indented fence or brace visible to the start-anchored pattern.
    val normalized = lowercase().trimStart()
    if (normalized.isBlank()) return false
    return INTERNAL_AGENT_TERMS.none(normalized::contains) &&
        INTERNAL_REPLY_PATTERNS.none { pattern -> pattern.containsMatchIn(normalized) }
}
