package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.json.Json
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.WorkspaceMessage
import me.quanebex.colorprism2.photo.api.LocalAssetId

// Encodes and decodes the cached project workspace as versioned JSON payloads.
object CreationCacheCodec {
    /**
     * encode always stamps this value, and isSchemaUpgrade compares it numerically, so a value of
     * 7 outranks any payload stamped 1 through 6.
     */
    private const val CURRENT_CACHE_SCHEMA_VERSION = 7
    private const val LEGACY_CACHE_SCHEMA_VERSION = 1

    private val json = Json {
        // With unknown keys rejected, a payload holding any field these payload classes lack fails
        // to decode instead of having that field dropped.
        ignoreUnknownKeys = false
    }

    fun encode(workspace: ProjectWorkspace): String {
        val value = WorkspacePayload(
            cacheSchemaVersion = CURRENT_CACHE_SCHEMA_VERSION,
            project = workspace.project.toPayload(),
            workspaceRevision = workspace.workspaceRevision,
            localAssetIds = workspace.localAssetIds.map(LocalAssetId::value),
            activeJobs = workspace.activeJobs.map { it.toPayload() },
            versions = workspace.versions.map { it.toPayload() },
            lastSyncedAtEpochMillis = workspace.lastSyncedAtEpochMillis,
            syncToken = workspace.syncToken,
            messages = workspace.messages.map { it.toPayload() },
            draft = workspace.draft?.toPayload(),
            assets = workspace.assets.map { it.toPayload() },
            pendingProposals = workspace.pendingProposals.map { it.toPayload() },
            latestStoryPlanJob = workspace.latestStoryPlanJob?.toPayload(),
            revisions = workspace.revisions.map { it.toPayload() },
        )
        return json.encodeToString(WorkspacePayload.serializer(), value)
    }

    /**
     * Decoding throws on malformed JSON or unknown keys. Callers that must not fail need to catch
     * this.
     */
    fun decode(value: String): ProjectWorkspace =
        json.decodeFromString(WorkspacePayload.serializer(), value).toDomain()

    /**
     * Enums are stored by constant name next to their raw strings, so renaming a constant changes
     * what already-cached text means.
     */
    private fun ProjectSummary.toPayload(): ProjectPayload = ProjectPayload(
        id = id,
        title = title,
        currentRevision = currentRevision,
        selectedVersionId = selectedVersionId?.value,
        deletionStatus = deletionStatus.name,
        rawDeletionStatus = rawDeletionStatus,
        origin = origin?.name,
        originId = originId,
        updatedAt = updatedAt,
    )

    /**
     * The leading arguments are positional and bind by constructor order. Reordering JobPayload's
     * parameters could silently swap same-typed String fields.
     */
    private fun CreationJob.toPayload(): JobPayload = JobPayload(
        id,
        projectId?.value,
        status.name,
        stage,
        failureCode,
        kind.name,
        rawKind,
        rawStatus,
        allowedActions.map(CreationJobAction::name),
        sceneExecutions.map { it.toPayload() },
        retryOfJobId = retryOfJobId?.value,
        providerSubmissionState = providerSubmissionState,
        manualReviewRequired = manualReviewRequired,
        sourceMessageId = sourceMessageId?.value,
        diagnosticId = diagnosticId,
        failureStage = failureStage,
        violationCode = violationCode,
        failureFieldPath = failureFieldPath,
        repairAttempted = repairAttempted,
        repairSucceeded = repairSucceeded,
        failureRetryable = failureRetryable,
        previewContext = previewContext?.let { context ->
            PreviewContextPayload(
                previewId = context.previewId,
                quoteId = context.quoteId,
                sceneId = context.sceneId,
                revisionId = context.revisionId,
                clientOperationId = context.clientOperationId,
            )
        },
        failureRootCauseCode = failureRootCauseCode,
    )

    /**
     * These arguments are all positional. sceneId, rawStatus, artifactId and errorCode must keep
     * SceneExecutionPayload's parameter order.
     */
    private fun SceneExecution.toPayload(): SceneExecutionPayload = SceneExecutionPayload(
        sceneId,
        status.name,
        rawStatus,
        artifactId,
        errorCode,
        sourceSceneId?.value,
        batchIndex,
        batchCount,
    )

    /**
     * Settings are stored as a nested JSON string from OutputSettingsJsonCodec, not as an object.
     * The earlier arguments are positional.
     */
    private fun CreationVersion.toPayload(): VersionPayload = VersionPayload(
        id,
        projectId,
        sourceJobId?.value,
        sha256,
        durationMs,
        kind,
        sourceVersionId?.value,
        outputSettings = OutputSettingsJsonCodec.encode(outputSettings),
    )

    private fun WorkspaceMessage.toPayload(): MessagePayload = MessagePayload(
        id = id,
        role = role.name,
        rawRole = rawRole,
        content = content,
        references = references.map { it.toPayload() },
        clientOperationId = clientOperationId?.value,
        createdAt = createdAt,
    )

    // Unknown references keep their raw type behind an "unknown:" prefix.
    private fun MessageReference.toPayload(): ReferencePayload = when (this) {
        is MessageReference.Scene -> ReferencePayload("scene", sceneId, revision)
        is MessageReference.Message -> ReferencePayload("message", messageId)
        is MessageReference.Asset -> ReferencePayload("asset", assetId)
        is MessageReference.Version -> ReferencePayload("version", versionId)
        is MessageReference.Unknown -> ReferencePayload("unknown:$rawType", stableTargetId)
    }

    private fun DraftRevision.toPayload(): DraftPayload = DraftPayload(
        id = id,
        revision = revision,
        storyDirection = storyDirection,
        parentRevisionId = parentRevisionId,
        outputSettings = OutputSettingsJsonCodec.encode(outputSettings),
        scenes = scenes.map { it.toPayload() },
        creativeBlueprint = CreativeBlueprintJsonCodec.encodeBlueprint(creativeBlueprint),
    )

    private fun DraftScene.toPayload(): ScenePayload = ScenePayload(
        id = id,
        position = position,
        title = title,
        description = description,
        narration = narration,
        targetDurationMillis = targetDurationMillis,
        sourceMode = sourceMode.name,
        rawSourceMode = rawSourceMode,
        generationMode = generationMode.name,
        rawGenerationMode = rawGenerationMode,
        bindings = bindings.map { it.toPayload() },
        providerInputMode = providerInputMode?.wireValue,
        rawProviderInputMode = rawProviderInputMode,
        motionPrompt = motionPrompt,
        previewAdoptionId = previewAdoptionId,
        selectedStillCandidateId = selectedStillCandidateId,
        selectedClipCandidateId = selectedClipCandidateId,
        directorIntent = CreativeBlueprintJsonCodec.encodeDirectorIntent(directorIntent),
        userLockedFields = userLockedFields,
    )

    /**
     * The arguments are positional. The two millisecond bounds share a type, so their order must
     * match BindingPayload's parameters.
     */
    private fun SceneBinding.toPayload(): BindingPayload = BindingPayload(
        id,
        assetId,
        role,
        position,
        sourceInMillis,
        sourceOutMillis,
        userLocked,
    )

    private fun ProjectAsset.toPayload(): AssetPayload = AssetPayload(
        id = id,
        mediaType = mediaType.name,
        rawMediaType = rawMediaType,
        ingestStatus = ingestStatus.name,
        rawIngestStatus = rawIngestStatus,
        mimeType = mimeType,
        width = width,
        height = height,
        durationMillis = durationMillis,
        hasAudio = hasAudio,
    )

    /**
     * The arguments are positional and must follow ProposalPayload's parameter order.
     */
    private fun PendingProposal.toPayload(): ProposalPayload = ProposalPayload(
        id,
        kind,
        baseRevision,
        reason,
        operationTypes,
        rawStatus,
    )

    // True only when both values decode and the incoming one has a newer schema version.
    fun isSchemaUpgrade(currentValue: String, incomingValue: String): Boolean = runCatching {
        // The incoming value is parsed first. If either value throws, for example on malformed
        // JSON or an unknown key, the result is false rather than an exception.
        json.decodeFromString(WorkspacePayload.serializer(), incomingValue).cacheSchemaVersion >
            json.decodeFromString(WorkspacePayload.serializer(), currentValue).cacheSchemaVersion
    }.getOrDefault(false)

    // A missing input mode on an image-to-video scene falls back to the first-frame mode.
    private fun String?.toSceneProviderInputMode(generationMode: String?): SceneProviderInputMode? = when {
        // The order matters: this null case must come before the plain null case, or
        // image-to-video scenes without a mode would decode as null. generationMode is compared
        // with the enum name that encode writes.
        this == null && generationMode == "IMAGE_TO_VIDEO" -> SceneProviderInputMode.I2V_FIRST_FRAME
        this == null -> null
        this == SceneProviderInputMode.I2V_FIRST_FRAME.wireValue -> SceneProviderInputMode.I2V_FIRST_FRAME
        this == SceneProviderInputMode.R2VA_REFERENCE_IMAGES.wireValue -> SceneProviderInputMode.R2VA_REFERENCE_IMAGES
        else -> SceneProviderInputMode.UNKNOWN
    }
}
