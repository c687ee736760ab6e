/*
 * Keeps a local cache of project summaries and workspaces, plus an outbox of HTTP commands, in one
 * Room database, and turns the stored rows back into API models. Each observer gets a wrapper flow
 * built from a DAO query. Most of these wrappers also receive this store, whose internal to...
 * methods turn a command row's local status, stored response status and response JSON into a
 * pending, succeeded or failed state. Cache writes go through replaceProjects and mergeWorkspace.
 * Commands go through enqueue, which holds a mutex while it checks for an existing command and
 * inserts, so within one store instance the lookup and insert cannot interleave with another
 * enqueue. Response bodies are read defensively: a completed command whose response lacks an
 * expected field becomes an Unknown failure instead of throwing.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationSessionOperationState
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.PendingChatMessage
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState
import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.outbox.CachedProjectEntity
import me.quanebex.colorprism2.creation.core.outbox.CachedWorkspaceEntity
import me.quanebex.colorprism2.creation.core.outbox.CreationOutboxDatabase
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity
import me.quanebex.colorprism2.creation.core.outbox.RoomCreationOutbox
import okhttp3.HttpUrl

/**
 * The creation cache and command outbox in one Room database: projects and workspaces are kept as
 * cached rows, commands as outbox rows, and both are read back as API models.
 */
class RoomCreationLocalStore(database: CreationOutboxDatabase) : CreationLocalStore {
    private val cacheDao = database.cacheDao()
    private val outboxDao = database.outboxDao()
    /**
     * Shares outboxDao with the reads below, so enqueue can read back by id what the outbox has
     * just inserted.
     */
    private val outbox = RoomCreationOutbox(outboxDao)
    /**
     * Held for the whole of enqueue, so two concurrent calls with the same idempotency key cannot
     * both see no existing row and both insert.
     */
    private val enqueueMutex = Mutex()

    override fun observeProjects(): Flow<List<ProjectSummary>> =
        ProjectSummariesFlow(cacheDao.observeProjects(), this)

    /**
     * The only observer that passes no store reference; the wrapper decodes the cached workspace
     * row itself.
     */
    override fun observeWorkspace(projectId: String): Flow<ProjectWorkspace?> =
        CachedWorkspaceFlow(cacheDao.observeWorkspace(projectId))

    override fun observeSessionCreation(clientOperationId: String): Flow<CreationSessionOperationState?> =
        CreationSessionStateFlow(outboxDao.observeByClientOperationId(clientOperationId), this)

    override fun observeProjectCreation(clientOperationId: String): Flow<ProjectCreationOperationState?> =
        ProjectCreationStateFlow(outboxDao.observeByClientOperationId(clientOperationId), this)

    /**
     * Generation submissions are matched by the project's generation-jobs path rather than by an
     * operation id, so the state reflects the newest command posted to that path. The projectId is
     * passed because the state carries it.
     */
    override fun observeLatestGenerationSubmission(projectId: String): Flow<GenerationSubmissionOperationState?> =
        GenerationStateFlow(
            outboxDao.observeLatestByRelativePath(projectPath(projectId, "generation-jobs")),
            this,
            projectId,
        )

    /**
     * The operation id is passed as well as the row, so the mapped state can name the operation it
     * was asked about.
     */
    override fun observePreviewSubmission(clientOperationId: String): Flow<PreviewSubmissionOperationState?> =
        PreviewSubmissionStateFlow(outboxDao.observeByClientOperationId(clientOperationId), this, clientOperationId)

    override fun observePreviewAdoption(clientOperationId: String): Flow<PreviewAdoptionOperationState?> =
        PreviewAdoptionStateFlow(outboxDao.observeByClientOperationId(clientOperationId), this, clientOperationId)

    override fun observeDraftRevision(clientOperationId: String): Flow<DraftRevisionSubmissionState?> =
        DraftStateFlow(outboxDao.observeByClientOperationId(clientOperationId), this)

    // Restores post below the draft-revisions path, so the latest of either kind is reported.
    override fun observeLatestDraftRevision(projectId: String): Flow<DraftRevisionSubmissionState?> =
        SecondDraftStateFlow(
            outboxDao.observeLatestByRelativePathPrefix(projectPath(projectId, "draft-revisions")),
            this,
        )

    override fun observePendingCommands(): Flow<List<PendingCreationCommand>> =
        PendingCommandsFlow(outboxDao.observePending(), this)

    override suspend fun replaceProjects(projects: List<ProjectSummary>) {
        cacheDao.replaceProjects(projects.map { it.toEntity() })
    }

    override suspend fun mergeWorkspace(workspace: ProjectWorkspace): ProjectWorkspace {
        // A missing sync token is stored as an empty string and a missing last-synced time as 0.
        val stored = cacheDao.mergeWorkspace(
            CachedWorkspaceEntity(
                projectId = workspace.project.id.value,
                workspaceRevision = workspace.workspaceRevision,
                syncToken = workspace.syncToken.orEmpty(),
                workspaceJson = CreationCacheCodec.encode(workspace),
                lastSyncedAtEpochMs = workspace.lastSyncedAtEpochMillis ?: 0L,
            ),
            workspace.project.toEntity(),
        )
        // The result is decoded from the row the DAO returns, not from the argument, so callers
        // get whatever the merge actually stored.
        return CreationCacheCodec.decode(stored.workspaceJson)
    }

    /**
     * A command with the same client operation id, or else the same idempotency key, is the same
     * operation: the stored one is returned when the request is identical, and any difference is a
     * conflict.
     */
    override suspend fun enqueue(command: FrozenHttpCommand, nowEpochMillis: Long): CommandEnqueueResult =
        enqueueMutex.withLock {
            // The client operation id is tried first. When the command has none, or nothing is
            // stored under it, the idempotency key is used instead.
            val existing = command.clientOperationId?.let { outboxDao.getByClientOperationId(it) }
                ?: outboxDao.getByIdempotencyKey(command.idempotencyKey)
            if (existing != null) {
                // All five fields must match exactly. For example, the same idempotency key with a
                // different JSON body gives Conflict, and nothing is written.
                val same = existing.method == command.method &&
                    existing.relativePath == command.relativePath &&
                    existing.jsonBody == command.jsonBody &&
                    existing.idempotencyKey == command.idempotencyKey &&
                    existing.clientOperationId == command.clientOperationId
                return@withLock if (same) CommandEnqueueResult.Existing(toPending(existing)) else CommandEnqueueResult.Conflict
            }
            outbox.enqueue(command, nowEpochMillis)
            // Reads the inserted row back by command id; checkNotNull throws if the outbox did not
            // store it under that id.
            CommandEnqueueResult.Inserted(toPending(checkNotNull(outboxDao.get(command.id.value))))
        }

    override suspend fun recoverableCommandIds(): List<String> = outbox.recoverableCommandIds()

    /**
     * Deletion status matches when the stored text equals an entry name in lowercase; anything
     * else gives UNKNOWN, with the raw text kept. Origin must equal an entry name exactly,
     * otherwise it is null. An empty serverUpdatedAt becomes null, the reverse of toEntity's
     * orEmpty.
     */
    internal fun toDomain(entity: CachedProjectEntity): ProjectSummary = ProjectSummary(
        id = ProjectId(entity.id),
        title = entity.title,
        currentRevision = entity.currentRevision,
        selectedVersionId = entity.selectedVersionId?.let(::VersionId),
        deletionStatus = ProjectDeletionStatus.entries.firstOrNull { it.name.lowercase() == entity.deletionStatus }
            ?: ProjectDeletionStatus.UNKNOWN,
        rawDeletionStatus = entity.deletionStatus,
        origin = entity.origin?.let { value -> ProjectOrigin.entries.firstOrNull { it.name == value } },
        originId = entity.originId,
        updatedAt = entity.serverUpdatedAt.ifEmpty { null },
    )

    /**
     * chatMessage is non-null only for a well-formed post to projects/{id}/messages;
     * decodePendingChatMessage returns null for any other command.
     */
    internal fun toPending(entity: OutboxCommandEntity): PendingCreationCommand = PendingCreationCommand(
        id = CreationCommandId(entity.id),
        status = entity.localStatus(),
        attemptCount = entity.attemptCount,
        lastFailureCode = entity.lastFailureCode,
        chatMessage = decodePendingChatMessage(entity.relativePath, entity.jsonBody, entity.clientOperationId),
    )

    /**
     * COMPLETED needs session.id and a numeric session.version in the stored response. If either
     * is missing or not a number, the result is Failed with Unknown. NEEDS_USER_ACTION and FAILED
     * map through failure(), and every other status is Pending.
     */
    internal fun toSessionOperationState(entity: OutboxCommandEntity): CreationSessionOperationState =
        when (val status = entity.localStatus()) {
            LocalCommandStatus.COMPLETED -> entity.decodeResponse { root ->
                val session = root.getValue("session").jsonObject
                CreationSessionOperationState.Created(
                    sessionId = session.requiredText("id"),
                    version = session.requiredText("version").toLong(),
                )
            } ?: CreationSessionOperationState.Failed(CreationFailure.Unknown(null))
            LocalCommandStatus.NEEDS_USER_ACTION, LocalCommandStatus.FAILED ->
                CreationSessionOperationState.Failed(entity.failure())
            else -> CreationSessionOperationState.Pending(CreationCommandId(entity.id), status)
        }

    internal fun toProjectOperationState(entity: OutboxCommandEntity): ProjectCreationOperationState =
        when (val status = entity.localStatus()) {
            // A completed command without project.id in its response is reported as an Unknown
            // failure, not as pending.
            LocalCommandStatus.COMPLETED -> entity.decodeResponse { root ->
                ProjectCreationOperationState.Created(ProjectId(root.getValue("project").jsonObject.requiredText("id")))
            } ?: ProjectCreationOperationState.Failed(CreationFailure.Unknown(null))
            LocalCommandStatus.NEEDS_USER_ACTION, LocalCommandStatus.FAILED ->
                ProjectCreationOperationState.Failed(entity.failure())
            else -> ProjectCreationOperationState.Pending(CreationCommandId(entity.id), status)
        }

    internal fun toGenerationSubmissionOperationState(
        entity: OutboxCommandEntity,
        projectId: String,
    ): GenerationSubmissionOperationState {
        // Null when the command carries no client operation id. Pending then throws through
        // checkNotNull, while the other branches accept a null id.
        val operationId = entity.clientOperationId?.let(::ClientOperationId)
        // A 202 with provider_submission_unknown still names the job that the server accepted.
        val jobId = entity.decodeResponse { root -> JobId(root.getValue("job").jsonObject.requiredText("id")) }
        // jobId is decoded before the status is checked, so a failed command can still report a
        // job the server named. COMPLETED needs both an operation id and a job id.
        return when (val status = entity.localStatus()) {
            LocalCommandStatus.COMPLETED -> if (operationId != null && jobId != null) {
                GenerationSubmissionOperationState.Submitted(operationId, ProjectId(projectId), jobId)
            } else {
                GenerationSubmissionOperationState.Failed(operationId, CreationFailure.Unknown(null))
            }
            LocalCommandStatus.NEEDS_USER_ACTION, LocalCommandStatus.FAILED ->
                GenerationSubmissionOperationState.Failed(operationId, entity.failure(), jobId)
            else -> GenerationSubmissionOperationState.Pending(
                checkNotNull(operationId),
                CreationCommandId(entity.id),
                status,
            )
        }
    }

    internal fun toPreviewSubmissionOperationState(
        entity: OutboxCommandEntity,
        clientOperationId: String,
    ): PreviewSubmissionOperationState {
        val operationId = ClientOperationId(clientOperationId)
        return when (val status = entity.localStatus()) {
            LocalCommandStatus.COMPLETED -> entity.decodeResponse { root ->
                val job = root.getValue("job").jsonObject
                val context = job.getValue("context").jsonObject
                PreviewSubmissionOperationState.Submitted(
                    clientOperationId = operationId,
                    projectId = ProjectId(job["project_id"]?.jsonPrimitive?.contentOrNull ?: entity.pathSegment(1)),
                    jobId = JobId(job.requiredText("id")),
                    previewId = context.requiredText("preview_id"),
                    sceneId = SceneId(context.requiredText("scene_id")),
                    revisionId = context.requiredText("revision_id"),
                )
            } ?: PreviewSubmissionOperationState.Failed(operationId, CreationFailure.Unknown(null))
            // A missing context, preview_id, scene_id or revision_id in a completed response gives
            // Failed with Unknown rather than throwing.
            LocalCommandStatus.NEEDS_USER_ACTION, LocalCommandStatus.FAILED ->
                PreviewSubmissionOperationState.Failed(operationId, entity.failure())
            else -> PreviewSubmissionOperationState.Pending(operationId, CreationCommandId(entity.id), status)
        }
    }

    internal fun toPreviewAdoptionOperationState(
        entity: OutboxCommandEntity,
        clientOperationId: String,
    ): PreviewAdoptionOperationState {
        val operationId = ClientOperationId(clientOperationId)
        return when (val status = entity.localStatus()) {
            LocalCommandStatus.COMPLETED -> entity.decodeResponse { root ->
                PreviewAdoptionOperationState.Applied(
                    clientOperationId = operationId,
                    previewId = entity.pathSegment(1),
                    appliedRevision = root.appliedRevision(),
                )
            } ?: PreviewAdoptionOperationState.Failed(operationId, CreationFailure.Unknown(null))
            LocalCommandStatus.NEEDS_USER_ACTION, LocalCommandStatus.FAILED ->
                PreviewAdoptionOperationState.Failed(operationId, entity.failure())
            else -> PreviewAdoptionOperationState.Pending(operationId, CreationCommandId(entity.id), status)
        }
    }

    /**
     * Unlike the other mappings, this one reads the request body. A null clientOperationId, or an
     * expected_revision that is absent or not a number, throws here instead of producing a Failed
     * state.
     */
    internal fun toDraftRevisionSubmissionState(entity: OutboxCommandEntity): DraftRevisionSubmissionState {
        val operationId = ClientOperationId(checkNotNull(entity.clientOperationId))
        val commandId = CreationCommandId(entity.id)
        val projectId = ProjectId(entity.pathSegment(1))
        val expectedRevision = Json.parseToJsonElement(entity.jsonBody).jsonObject
            .getValue("expected_revision").jsonPrimitive.content.toLong()
        return when (val status = entity.localStatus()) {
            LocalCommandStatus.COMPLETED -> entity.decodeResponse { root ->
                DraftRevisionSubmissionState.Applied(operationId, commandId, projectId, expectedRevision, root.appliedRevision())
            } ?: DraftRevisionSubmissionState.Failed(
                operationId,
                commandId,
                projectId,
                expectedRevision,
                CreationFailure.Unknown(null),
            )
            LocalCommandStatus.NEEDS_USER_ACTION, LocalCommandStatus.FAILED ->
                DraftRevisionSubmissionState.Failed(operationId, commandId, projectId, expectedRevision, entity.failure())
            else -> DraftRevisionSubmissionState.Pending(operationId, commandId, projectId, expectedRevision, status)
        }
    }

    /**
     * rawDeletionStatus is stored rather than the enum, so server values with no matching entry
     * survive a round trip; a null updatedAt is stored as an empty string.
     */
    private fun ProjectSummary.toEntity(): CachedProjectEntity = CachedProjectEntity(
        id = id.value,
        title = title,
        currentRevision = currentRevision,
        selectedVersionId = selectedVersionId?.value,
        deletionStatus = rawDeletionStatus,
        origin = origin?.name,
        originId = originId,
        serverUpdatedAt = updatedAt.orEmpty(),
    )

    /**
     * valueOf throws IllegalArgumentException for a stored status that names no LocalCommandStatus
     * entry.
     */
    private fun OutboxCommandEntity.localStatus(): LocalCommandStatus = LocalCommandStatus.valueOf(status)

    // The stored response is the server's JSON body; one that lacks the expected fields gives null.
    private fun <T> OutboxCommandEntity.decodeResponse(decode: (JsonObject) -> T): T? = runCatching {
        // A null responseJson fails checkNotNull inside runCatching, so a command with no stored
        // response also yields null.
        decode(Json.parseToJsonElement(checkNotNull(responseJson)).jsonObject)
    }.getOrNull()

    /**
     * Maps a stored response the way the HTTP repositories map theirs: 409 is a conflict (such as a
     * stale revision), any other status a rejection with the server's code, and a command that
     * never got a response is unknown.
     */
    private fun OutboxCommandEntity.failure(): CreationFailure {
        // Without a response status the server never answered, so the body is ignored and the
        // failure is Unknown.
        val status = responseStatus ?: return CreationFailure.Unknown(null)
        val error = runCatching {
            Json.parseToJsonElement(checkNotNull(responseJson)).jsonObject["error"]?.jsonObject
        }.getOrNull()
        // The code falls back first to the stored lastFailureCode, then to the status. For
        // example, a 422 with no JSON error object and no last failure code gives "http_422".
        val code = error?.get("code")?.jsonPrimitive?.contentOrNull ?: lastFailureCode ?: "http_$status"
        val requestId = error?.get("request_id")?.jsonPrimitive?.contentOrNull
        val userAction = error?.get("user_action")?.jsonPrimitive?.contentOrNull
        return when (status) {
            409 -> CreationFailure.Conflict(code, requestId, userAction)
            else -> CreationFailure.Rejected(code, requestId, userAction)
        }
    }

    private fun OutboxCommandEntity.pathSegment(index: Int): String =
        HttpUrl.Builder().scheme("https").host("localhost").encodedPath("/$relativePath").build()
            .pathSegments[index]

    private fun JsonObject.requiredText(name: String): String =
        getValue(name).jsonPrimitive.content.ifEmpty { error("Missing $name") }

    private fun JsonObject.appliedRevision(): Long =
        getValue("revision").jsonObject.requiredText("revision").toLong()

    // Built as CreationCommandEncoder builds its paths, one percent-encoded segment per id.
    private fun projectPath(projectId: String, collection: String): String =
        HttpUrl.Builder().scheme("https").host("localhost")
            .addPathSegment("projects").addPathSegment(projectId).addPathSegment(collection)
            .build().encodedPath.removePrefix("/")
}

internal fun decodePendingChatMessage(
    relativePath: String,
    jsonBody: String,
    clientOperationId: String?,
): PendingChatMessage? = runCatching {
    // The raw path is split without decoding, so the project id keeps its percent-encoded form.
    // Exactly three segments, projects/{id}/messages, are accepted.
    val segments = relativePath.split('/')
    require(segments.size == 3 && segments[0] == "projects" && segments[2] == "messages")
    val projectId = segments[1].ifBlank { error("Missing project ID") }
    val operationId = clientOperationId?.takeIf { it.isNotBlank() }
        ?: error("Missing client operation ID")
    val root = Json.parseToJsonElement(jsonBody).jsonObject
    // The body's client_operation_id must equal the command's own id, or the message is rejected.
    require(root.getValue("client_operation_id").jsonPrimitive.contentOrNull == operationId)
    val content = root.getValue("content").jsonPrimitive.contentOrNull
        ?: error("Missing message content")
    // expected_revision must be a positive whole number. A value of 0, -3, "abc" or a missing key
    // all end in null for the whole message.
    val expectedRevision = root.getValue("expected_revision").jsonPrimitive.longOrNull
        ?.takeIf { it > 0L }
        ?: error("Invalid expected revision")
    // One malformed reference rejects the whole message rather than being skipped.
    val references = root.getValue("references").jsonArray.map { reference ->
        reference.jsonObject.toPendingMessageReference()
    }
    // Empty text is allowed when at least one reference is present, and no references are allowed
    // when there is text; only both empty is rejected.
    require(content.isNotBlank() || references.isNotEmpty())
    PendingChatMessage(
        projectId = ProjectId(projectId),
        clientOperationId = ClientOperationId(operationId),
        text = content,
        references = references,
        expectedRevision = expectedRevision,
    )
}.getOrNull()

/**
 * A missing or unrecognised type throws. Scene references also need a positive revision, and each
 * id must be a JSON primitive with content.
 */
private fun JsonObject.toPendingMessageReference(): MessageReference =
    when (val type = getValue("type").jsonPrimitive.contentOrNull) {
        "asset" -> MessageReference.Asset(
            assetId = ProjectAssetId(getValue("asset_id").jsonPrimitive.contentOrNull ?: error("Missing asset ID")),
        )

        "scene" -> MessageReference.Scene(
            sceneId = SceneId(getValue("scene_id").jsonPrimitive.contentOrNull ?: error("Missing scene ID")),
            revision = getValue("revision").jsonPrimitive.longOrNull?.takeIf { it > 0L }
                ?: error("Invalid scene revision"),
        )

        "version" -> MessageReference.Version(
            versionId = VersionId(getValue("version_id").jsonPrimitive.contentOrNull ?: error("Missing version ID")),
        )

        "message" -> MessageReference.Message(
            messageId = MessageId(getValue("message_id").jsonPrimitive.contentOrNull ?: error("Missing message ID")),
        )

        else -> error("Unsupported message reference: $type")
    }
