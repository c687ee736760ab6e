package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.MessageRole
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.PreviewJobContext
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.ProposalId
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneBindingId
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.api.WorkspaceMessage
import me.quanebex.colorprism2.photo.api.LocalAssetId

// Encodes and decodes the cached project workspace as versioned JSON payloads.
object CreationCacheCodec {
    /**
     * Stamped into every payload written by encode; decode reads the number but never rejects a
     * value, so only isSchemaUpgrade acts on it.
     */
    private const val CURRENT_CACHE_SCHEMA_VERSION = 7
    /**
     * Default for cacheSchemaVersion, so a payload stored without that key decodes as version 1;
     * isSchemaUpgrade then ranks it below anything encode writes now.
     */
    private const val LEGACY_CACHE_SCHEMA_VERSION = 1

    /**
     * The same parser is used by encode, decode and isSchemaUpgrade, so a change to these settings
     * changes what all three accept.
     */
    private val json = Json {
        // Any key not declared on a payload class makes decoding throw, so a string written with a
        // field that these classes no longer have will not decode until the field is added back
        // here.
        ignoreUnknownKeys = false
    }

    /**
     * Builds the full payload tree from the workspace, then serializes it in one pass; nested
     * lists and nullable parts go through the matching private toPayload extensions below.
     */
    fun encode(workspace: ProjectWorkspace): String {
        // Every payload is stamped with the current schema number, whatever number the workspace
        // was loaded from.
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
        // The parser keeps kotlinx's default of not encoding defaults, so properties equal to
        // their declared defaults, such as empty lists or a rawStatus equal to status.lowercase(),
        // are left out of the string and rebuilt from those defaults on decode.
        return json.encodeToString(WorkspacePayload.serializer(), value)
    }

    /**
     * Throws if the text is not valid JSON, has an undeclared key, lacks a required field, or
     * holds a scene reference without a revision; callers that need a safe comparison use
     * isSchemaUpgrade instead.
     */
    fun decode(value: String): ProjectWorkspace =
        json.decodeFromString(WorkspacePayload.serializer(), value).toDomain()

    private fun ProjectSummary.toPayload(): ProjectPayload = ProjectPayload(
        id = id.value,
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
     * The first ten arguments are positional, so they must stay in the same order as the
     * JobPayload constructor; moving a property there silently shifts values between fields of the
     * same type.
     */
    private fun CreationJob.toPayload(): JobPayload = JobPayload(
        id.value,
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
     * Also positional: the order here must match SceneExecutionPayload's constructor, where
     * several neighbouring fields are nullable strings or ints and would swap without a compile
     * error.
     */
    private fun SceneExecution.toPayload(): SceneExecutionPayload = SceneExecutionPayload(
        sceneId.value,
        status.name,
        rawStatus,
        artifactId,
        errorCode,
        sourceSceneId?.value,
        batchIndex,
        batchCount,
    )

    /**
     * The first seven fields are positional and must follow VersionPayload's order; output
     * settings are turned into a JsonObject by OutputSettingsJsonCodec rather than serialized
     * directly.
     */
    private fun CreationVersion.toPayload(): VersionPayload = VersionPayload(
        id.value,
        projectId.value,
        sourceJobId?.value,
        sha256,
        durationMs,
        kind,
        sourceVersionId?.value,
        outputSettings = OutputSettingsJsonCodec.encode(outputSettings),
    )

    /**
     * The role is kept both as the enum name and as rawRole, so a role that later stops resolving
     * still keeps its stored text.
     */
    private fun WorkspaceMessage.toPayload(): MessagePayload = MessagePayload(
        id = id.value,
        role = role.name,
        rawRole = rawRole,
        content = content,
        references = references.map { it.toPayload() },
        clientOperationId = clientOperationId?.value,
        createdAt = createdAt,
    )

    // Unknown references keep their raw type behind an "unknown:" prefix.
    private fun MessageReference.toPayload(): ReferencePayload = when (this) {
        is MessageReference.Scene -> ReferencePayload("scene", sceneId.value, revision)
        is MessageReference.Message -> ReferencePayload("message", messageId.value)
        is MessageReference.Asset -> ReferencePayload("asset", assetId.value)
        is MessageReference.Version -> ReferencePayload("version", versionId.value)
        is MessageReference.Unknown -> ReferencePayload("unknown:$rawType", stableTargetId)
    }

    /**
     * Output settings and the creative blueprint are turned into JSON objects by their own codecs;
     * scenes are converted one by one with their bindings.
     */
    private fun DraftRevision.toPayload(): DraftPayload = DraftPayload(
        id = id,
        revision = revision,
        storyDirection = storyDirection,
        parentRevisionId = parentRevisionId,
        outputSettings = OutputSettingsJsonCodec.encode(outputSettings),
        scenes = scenes.map { it.toPayload() },
        creativeBlueprint = CreativeBlueprintJsonCodec.encodeBlueprint(creativeBlueprint),
    )

    /**
     * providerInputMode is written as its wire value, not its enum name, which is what
     * toSceneProviderInputMode compares against when decoding.
     */
    private fun DraftScene.toPayload(): ScenePayload = ScenePayload(
        id = id.value,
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
     * Positional fields must follow BindingPayload's declaration order: id, asset id, role,
     * position, in and out points, lock flag.
     */
    private fun SceneBinding.toPayload(): BindingPayload = BindingPayload(
        id.value,
        assetId.value,
        role,
        position,
        sourceInMillis,
        sourceOutMillis,
        userLocked,
    )

    private fun ProjectAsset.toPayload(): AssetPayload = AssetPayload(
        id = id.value,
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
     * Kind stays a plain string and operationTypes is copied as a list, so no value here depends
     * on an enum.
     */
    private fun PendingProposal.toPayload(): ProposalPayload = ProposalPayload(
        id.value,
        kind,
        baseRevision,
        reason,
        operationTypes,
        rawStatus,
    )

    // True only when both values decode and the incoming one has a newer schema version.
    fun isSchemaUpgrade(currentValue: String, incomingValue: String): Boolean = runCatching {
        // The incoming string is parsed first; if either string fails to parse, runCatching turns
        // the exception into false. Example: a current value with no version key reads as 1 and an
        // incoming value stamped 7 gives true, while two values both stamped 7 give false.
        json.decodeFromString(WorkspacePayload.serializer(), incomingValue).cacheSchemaVersion >
            json.decodeFromString(WorkspacePayload.serializer(), currentValue).cacheSchemaVersion
    }.getOrDefault(false)

    // A missing input mode on an image-to-video scene falls back to the first-frame mode.
    private fun String?.toSceneProviderInputMode(generationMode: String?): SceneProviderInputMode? = when {
        // The receiver is the stored wire value and generationMode is the stored enum name, not
        // the raw mode. Example: null with "IMAGE_TO_VIDEO" gives I2V_FIRST_FRAME, so scenes
        // cached before this field existed get that mode.
        this == null && generationMode == "IMAGE_TO_VIDEO" -> SceneProviderInputMode.I2V_FIRST_FRAME
        // Any other generation mode with no stored input mode stays null rather than UNKNOWN.
        this == null -> null
        // Matching is done on wireValue, the same form toPayload writes, so an enum name stored
        // here would not match and would fall to UNKNOWN.
        this == SceneProviderInputMode.I2V_FIRST_FRAME.wireValue -> SceneProviderInputMode.I2V_FIRST_FRAME
        // Any non-null value that matches neither wire value, including an empty string, becomes
        // UNKNOWN.
        this == SceneProviderInputMode.R2VA_REFERENCE_IMAGES.wireValue -> SceneProviderInputMode.R2VA_REFERENCE_IMAGES
        else -> SceneProviderInputMode.UNKNOWN
    }

    /**
     * All fields except hasAudio are required; hasAudio defaults to null so entries written before
     * it existed still decode.
     */
    @Serializable
    private data class AssetPayload(
        val id: String,
        val mediaType: String,
        val rawMediaType: String,
        val ingestStatus: String,
        val rawIngestStatus: String,
        val mimeType: String,
        val width: Int?,
        val height: Int?,
        val durationMillis: Long?,
        val hasAudio: Boolean? = null,
    ) {
        // Enum names that no longer resolve fall back to UNKNOWN; the raw strings are kept alongside.
        fun toDomain(): ProjectAsset =
            ProjectAsset(
                ProjectAssetId(id),
                runCatching { ProjectAssetMediaType.valueOf(mediaType) }
                    .getOrDefault(ProjectAssetMediaType.UNKNOWN),
                rawMediaType,
                runCatching { ProjectAssetIngestStatus.valueOf(ingestStatus) }
                    .getOrDefault(ProjectAssetIngestStatus.UNKNOWN),
                rawIngestStatus,
                mimeType,
                width,
                height,
                durationMillis,
                hasAudio,
            )
    }

    /**
     * Only userLocked has a default, false, so older bindings without the flag decode as unlocked;
     * every other field must be present.
     */
    @Serializable
    private data class BindingPayload(
        val id: String,
        val assetId: String,
        val role: String,
        val position: Int,
        val sourceInMillis: Long?,
        val sourceOutMillis: Long?,
        val userLocked: Boolean = false,
    ) {
        /**
         * Maps one to one, wrapping the two ids in their typed classes; no field is checked or
         * converted.
         */
        fun toDomain(): SceneBinding = SceneBinding(
            id = SceneBindingId(id),
            assetId = ProjectAssetId(assetId),
            role = role,
            position = position,
            sourceInMillis = sourceInMillis,
            sourceOutMillis = sourceOutMillis,
            userLocked = userLocked,
        )
    }

    /**
     * outputSettings and creativeBlueprint default to null when absent, and that null is passed on
     * to their codecs, which decide what a missing value becomes.
     */
    @Serializable
    private data class DraftPayload(
        val id: String,
        val revision: Long,
        val storyDirection: String,
        val parentRevisionId: String?,
        val outputSettings: JsonObject? = null,
        val scenes: List<ScenePayload>,
        val creativeBlueprint: JsonObject? = null,
    ) {
        /**
         * Scenes keep their stored list order; the position field is copied as it is and not used
         * to sort.
         */
        fun toDomain(): DraftRevision = DraftRevision(
            id = id,
            revision = revision,
            storyDirection = storyDirection,
            parentRevisionId = parentRevisionId,
            scenes = scenes.map { it.toDomain() },
            outputSettings = OutputSettingsJsonCodec.decode(outputSettings),
            creativeBlueprint = CreativeBlueprintJsonCodec.decodeBlueprint(creativeBlueprint),
        )
    }

    /**
     * Defaults on the payload fields let entries without those fields still decode. When rawStatus is
     * absent it is derived from status, so "RUNNING" gives "running".
     */
    // Cached form of a creation job; unknown enum names fall back when mapped to the domain model.
    @Serializable
    private data class JobPayload(
        val id: String,
        val projectId: String?,
        val status: String,
        val stage: String?,
        val failureCode: String?,
        val kind: String = "UNKNOWN",
        val rawKind: String = "unknown",
        val rawStatus: String = status.lowercase(),
        val allowedActions: List<String> = emptyList(),
        val sceneExecutions: List<SceneExecutionPayload> = emptyList(),
        val retryOfJobId: String? = null,
        val providerSubmissionState: String? = null,
        val manualReviewRequired: Boolean = false,
        val sourceMessageId: String? = null,
        val diagnosticId: String? = null,
        val failureStage: String? = null,
        val violationCode: String? = null,
        val failureFieldPath: String? = null,
        val repairAttempted: Boolean? = null,
        val repairSucceeded: Boolean? = null,
        val failureRetryable: Boolean = false,
        val previewContext: PreviewContextPayload? = null,
        /** 可选字段：旧缓存文件缺失时回退 null。*/
        val failureRootCauseCode: String? = null,
    ) {
        /**
         * Unknown status and kind names become UNKNOWN. Unknown action names are dropped rather
         * than mapped, and toSet collapses duplicates, so ["RETRY", "BOGUS", "RETRY"] yields
         * {RETRY} if RETRY is a CreationJobAction.
         */
        fun toDomain(): CreationJob = CreationJob(
            id = JobId(id),
            projectId = projectId?.let(::ProjectId),
            status = runCatching { CreationJobStatus.valueOf(status) }.getOrDefault(CreationJobStatus.UNKNOWN),
            stage = stage,
            failureCode = failureCode,
            kind = runCatching { CreationJobKind.valueOf(kind) }.getOrDefault(CreationJobKind.UNKNOWN),
            rawKind = rawKind,
            rawStatus = rawStatus,
            allowedActions = allowedActions.mapNotNull { action -> runCatching { CreationJobAction.valueOf(action) }.getOrNull() }.toSet(),
            sceneExecutions = sceneExecutions.map(SceneExecutionPayload::toDomain),
            retryOfJobId = retryOfJobId?.let(::JobId),
            providerSubmissionState = providerSubmissionState,
            manualReviewRequired = manualReviewRequired,
            sourceMessageId = sourceMessageId?.let(::MessageId),
            diagnosticId = diagnosticId,
            failureStage = failureStage,
            violationCode = violationCode,
            failureFieldPath = failureFieldPath,
            repairAttempted = repairAttempted,
            repairSucceeded = repairSucceeded,
            failureRetryable = failureRetryable,
            previewContext = previewContext?.toDomain(),
            failureRootCauseCode = failureRootCauseCode,
        )
    }

    /**
     * Every field is required, so a cached message missing any key, including references or
     * clientOperationId, fails decoding.
     */
    @Serializable
    private data class MessagePayload(
        val id: String,
        val role: String,
        val rawRole: String,
        val content: String,
        val references: List<ReferencePayload>,
        val clientOperationId: String?,
        val createdAt: String,
    ) {
        // Unrecognized role names map to UNKNOWN; the stored value stays available in rawRole.
        fun toDomain(): WorkspaceMessage = WorkspaceMessage(
            id = MessageId(id),
            role = runCatching { MessageRole.valueOf(role) }.getOrDefault(MessageRole.UNKNOWN),
            rawRole = rawRole,
            content = content,
            references = references.map { it.toDomain() },
            clientOperationId = clientOperationId?.let(::ClientOperationId),
            createdAt = createdAt,
        )
    }

    // Serializable payload holding preview job identifiers, convertible to the domain type.
    @Serializable
    private data class PreviewContextPayload(
        val previewId: String,
        val quoteId: String,
        val sceneId: String,
        val revisionId: String,
        val clientOperationId: String,
    ) {
        /**
         * The arguments are positional, so they must match PreviewJobContext's parameter order;
         * all five are plain strings and would swap without a compile error.
         */
        fun toDomain(): PreviewJobContext =
            PreviewJobContext(previewId, quoteId, sceneId, revisionId, clientOperationId)
    }

    // One cached project record; converts into a domain ProjectSummary.
    @Serializable
    private data class ProjectPayload(
        val id: String,
        val title: String,
        val currentRevision: Long,
        val selectedVersionId: String?,
        val deletionStatus: String,
        val rawDeletionStatus: String = deletionStatus.lowercase(),
        val origin: String? = null,
        val originId: String? = null,
        val updatedAt: String? = null,
    ) {
        /**
         * Deletion status is matched by exact name through entries instead of valueOf, with no
         * exception on a miss.
         */
        fun toDomain(): ProjectSummary = ProjectSummary(
            id = ProjectId(id),
            title = title,
            currentRevision = currentRevision,
            selectedVersionId = selectedVersionId?.let(::VersionId),
            deletionStatus = ProjectDeletionStatus.entries.firstOrNull {
                // A name that matches no entry, such as one stored in lowercase, gives UNKNOWN,
                // while rawDeletionStatus keeps the stored text.
                it.name == deletionStatus
            } ?: ProjectDeletionStatus.UNKNOWN,
            rawDeletionStatus = rawDeletionStatus,
            origin = origin?.let { value -> ProjectOrigin.entries.firstOrNull { it.name == value } },
            originId = originId,
            updatedAt = updatedAt,
        )
    }

    /**
     * The type field holds either a fixed tag or "unknown:" followed by the raw type written by
     * MessageReference.toPayload; sceneRevision is only written for scene references.
     */
    @Serializable
    private data class ReferencePayload(
        val type: String,
        val targetId: String,
        val sceneRevision: Long? = null,
    ) {
        /**
         * Tags are matched exactly. An Unknown whose raw type was "scene" is stored as
         * "unknown:scene" and comes back as Unknown("scene"), not as a Scene, and a tag without
         * the prefix, such as "clip", becomes Unknown("clip"). A "scene" entry without a revision
         * makes requireNotNull throw, which fails the whole decode.
         */
        fun toDomain(): MessageReference = when (type) {
            "scene" -> MessageReference.Scene(SceneId(targetId), requireNotNull(sceneRevision))
            "asset" -> MessageReference.Asset(ProjectAssetId(targetId))
            "version" -> MessageReference.Version(VersionId(targetId))
            "message" -> MessageReference.Message(MessageId(targetId))
            else -> MessageReference.Unknown(type.removePrefix("unknown:"), targetId)
        }
    }

    /**
     * Every field is required, so a cached proposal missing any key fails decoding of the whole
     * workspace.
     */
    @Serializable
    private data class ProposalPayload(
        val id: String,
        val kind: String,
        val baseRevision: Long,
        val reason: String,
        val operationTypes: List<String>,
        val rawStatus: String,
    ) {
        /**
         * Maps one to one; only the id is wrapped, and kind and rawStatus stay as stored.
         */
        fun toDomain(): PendingProposal = PendingProposal(
            id = ProposalId(id),
            kind = kind,
            baseRevision = baseRevision,
            reason = reason,
            operationTypes = operationTypes,
            rawStatus = rawStatus,
        )
    }

    /**
     * rawStatus defaults to status.lowercase(), so an entry with status "RUNNING" and no rawStatus
     * reads "running"; the other optional fields default to null.
     */
    @Serializable
    private data class SceneExecutionPayload(
        val sceneId: String,
        val status: String,
        val rawStatus: String = status.lowercase(),
        val artifactId: String? = null,
        val errorCode: String? = null,
        val sourceSceneId: String? = null,
        val batchIndex: Int? = null,
        val batchCount: Int? = null,
    ) {
        // Unrecognised status names fall back to UNKNOWN; the original text stays in rawStatus.
        fun toDomain(): SceneExecution = SceneExecution(
            sceneId = SceneId(sceneId),
            status = runCatching { SceneExecutionStatus.valueOf(status) }
                .getOrDefault(SceneExecutionStatus.UNKNOWN),
            rawStatus = rawStatus,
            artifactId = artifactId,
            errorCode = errorCode,
            sourceSceneId = sourceSceneId?.let(::SceneId),
            batchIndex = batchIndex,
            batchCount = batchCount,
        )
    }

    /**
     * Fields up to bindings are required; the fields after them default to null or an empty set,
     * so scenes written before those fields existed still decode.
     */
    @Serializable
    private data class ScenePayload(
        val id: String,
        val position: Int,
        val title: String,
        val description: String,
        val narration: String,
        val targetDurationMillis: Long,
        val sourceMode: String,
        val rawSourceMode: String,
        val generationMode: String,
        val rawGenerationMode: String,
        val bindings: List<BindingPayload>,
        val providerInputMode: String? = null,
        val rawProviderInputMode: String? = null,
        val motionPrompt: String? = null,
        val previewAdoptionId: String? = null,
        val selectedStillCandidateId: String? = null,
        val selectedClipCandidateId: String? = null,
        val directorIntent: JsonObject? = null,
        val userLockedFields: Set<String> = emptySet()
    ) {
        /**
         * The raw generation mode is not used to pick the input mode; the enum name string is
         * passed to toSceneProviderInputMode as it was stored.
         */
        fun toDomain(): DraftScene = DraftScene(
            id = SceneId(id),
            position = position,
            title = title,
            description = description,
            narration = narration,
            targetDurationMillis = targetDurationMillis,
            sourceMode = runCatching { SceneSourceMode.valueOf(sourceMode) }
                .getOrDefault(SceneSourceMode.UNKNOWN),
            rawSourceMode = rawSourceMode,
            generationMode = runCatching { SceneGenerationMode.valueOf(generationMode) }
                .getOrDefault(SceneGenerationMode.UNKNOWN),
            rawGenerationMode = rawGenerationMode,
            bindings = bindings.map { it.toDomain() },
            providerInputMode = providerInputMode.toSceneProviderInputMode(generationMode),
            rawProviderInputMode = rawProviderInputMode ?: providerInputMode
                ?: SceneProviderInputMode.I2V_FIRST_FRAME.wireValue.takeIf { generationMode == "IMAGE_TO_VIDEO" },
            motionPrompt = motionPrompt,
            previewAdoptionId = previewAdoptionId,
            selectedStillCandidateId = selectedStillCandidateId,
            selectedClipCandidateId = selectedClipCandidateId,
            directorIntent = CreativeBlueprintJsonCodec.decodeDirectorIntent(directorIntent),
            userLockedFields = userLockedFields
        )
    }

    /**
     * kind defaults to "story_video", so a version cached before kind existed decodes with that
     * value; sourceJobId is nullable but has no default, so the key must be present.
     */
    @Serializable
    private data class VersionPayload(
        val id: String,
        val projectId: String,
        val sourceJobId: String?,
        val sha256: String,
        val durationMs: Long,
        val kind: String = "story_video",
        val sourceVersionId: String? = null,
        val outputSettings: JsonObject? = null,
    ) {
        /**
         * The sha256 and duration are copied without checks; output settings go through
         * OutputSettingsJsonCodec, which receives null when the key was absent.
         */
        fun toDomain(): CreationVersion = CreationVersion(
            id = VersionId(id),
            projectId = ProjectId(projectId),
            sourceJobId = sourceJobId?.let(::JobId),
            sha256 = sha256,
            durationMs = durationMs,
            kind = kind,
            sourceVersionId = sourceVersionId?.let(::VersionId),
            outputSettings = OutputSettingsJsonCodec.decode(outputSettings),
        )
    }

    // Cached form of a project workspace; converts back to the domain model.
    @Serializable
    private data class WorkspacePayload(
        val cacheSchemaVersion: Int = LEGACY_CACHE_SCHEMA_VERSION,
        val project: ProjectPayload,
        val workspaceRevision: Long,
        val localAssetIds: List<String>,
        val activeJobs: List<JobPayload>,
        val versions: List<VersionPayload>,
        val lastSyncedAtEpochMillis: Long?,
        val syncToken: String?,
        val messages: List<MessagePayload> = emptyList(),
        val draft: DraftPayload? = null,
        val assets: List<AssetPayload> = emptyList(),
        val pendingProposals: List<ProposalPayload> = emptyList(),
        val latestStoryPlanJob: JobPayload? = null,
        val revisions: List<DraftPayload> = emptyList(),
    ) {
        fun toDomain(): ProjectWorkspace = ProjectWorkspace(
            project = project.toDomain(),
            workspaceRevision = workspaceRevision,
            localAssetIds = localAssetIds.map(::LocalAssetId),
            activeJobs = activeJobs.map(JobPayload::toDomain),
            versions = versions.map(VersionPayload::toDomain),
            lastSyncedAtEpochMillis = lastSyncedAtEpochMillis,
            syncToken = syncToken,
            messages = messages.map { it.toDomain() },
            draft = draft?.toDomain(),
            assets = assets.map { it.toDomain() },
            pendingProposals = pendingProposals.map { it.toDomain() },
            latestStoryPlanJob = latestStoryPlanJob?.toDomain(),
            revisions = revisions.map { it.toDomain() },
        )
    }
}
